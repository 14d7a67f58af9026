/*
 * vpncillasysutils: native helpers of VpncService.
 * The unix socket to vpnc, descriptor passing over it (SCM_RIGHTS), the key prefix,
 * and signals to vpnc processes.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <fcntl.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <sys/socket.h>
#include <sys/un.h>

#define JNI(name) Java_com_gmail_mjm4456_vpncilla_VpncService_##name

static int vpncSocket = -1;

JNIEXPORT jstring JNICALL JNI(Hello)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "VpnCilla-7f3a91c2-key:");
}

JNIEXPORT jint JNICALL JNI(OpenSocket)(JNIEnv *env, jclass cls, jstring path)
{
	struct sockaddr_un addr;
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	const char *slash = strrchr(name, '/');
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	int dirFd = -1;

	memset(&addr, 0, sizeof(addr));
	addr.sun_family = AF_UNIX;
	if (strlen(name) < sizeof(addr.sun_path) || !slash) {
		strncpy(addr.sun_path, name, sizeof(addr.sun_path) - 1);
	} else {
		/* too long for sun_path: reach the socket through a descriptor of its folder */
		char *dir = strndup(name, slash - name);
		dirFd = open(dir, O_PATH | O_DIRECTORY);
		free(dir);
		snprintf(addr.sun_path, sizeof(addr.sun_path), "/proc/self/fd/%d/%s", dirFd, slash + 1);
	}
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd >= 0 && connect(fd, (struct sockaddr *)&addr, sizeof(addr)) < 0) {
		close(fd);
		fd = -1;
	}
	if (dirFd >= 0)
		close(dirFd);
	vpncSocket = fd;
	return fd;
}

JNIEXPORT jint JNICALL JNI(GetIfSocketFd)(JNIEnv *env, jclass cls)
{
	char data;
	char control[CMSG_SPACE(sizeof(int))];
	struct iovec iov = { &data, 1 };
	struct msghdr msg = { 0 };
	struct cmsghdr *cmsg;
	int fd = -1;

	msg.msg_iov = &iov;
	msg.msg_iovlen = 1;
	msg.msg_control = control;
	msg.msg_controllen = sizeof(control);
	if (recvmsg(vpncSocket, &msg, 0) <= 0)
		return -1;
	cmsg = CMSG_FIRSTHDR(&msg);
	if (cmsg && cmsg->cmsg_level == SOL_SOCKET && cmsg->cmsg_type == SCM_RIGHTS)
		memcpy(&fd, CMSG_DATA(cmsg), sizeof(int));
	return fd;
}

JNIEXPORT jint JNICALL JNI(SendFd)(JNIEnv *env, jclass cls, jint fd)
{
	char data = 0;
	char control[CMSG_SPACE(sizeof(int))];
	struct iovec iov = { &data, 1 };
	struct msghdr msg = { 0 };
	struct cmsghdr *cmsg;

	memset(control, 0, sizeof(control));
	msg.msg_iov = &iov;
	msg.msg_iovlen = 1;
	msg.msg_control = control;
	msg.msg_controllen = sizeof(control);
	cmsg = CMSG_FIRSTHDR(&msg);
	cmsg->cmsg_level = SOL_SOCKET;
	cmsg->cmsg_type = SCM_RIGHTS;
	cmsg->cmsg_len = CMSG_LEN(sizeof(int));
	memcpy(CMSG_DATA(cmsg), &fd, sizeof(int));
	return sendmsg(vpncSocket, &msg, 0) < 0 ? -1 : 0;
}

/* True when process pid is a child of this process running libvpnc.so. */
static int isOwnVpnc(int pid)
{
	char path[64], buf[4096];
	int ppid = -1, n, i, len, found = 0;
	FILE *f;

	snprintf(path, sizeof(path), "/proc/%d/stat", pid);
	if (!(f = fopen(path, "r")))
		return 0;
	n = fread(buf, 1, sizeof(buf) - 1, f);
	fclose(f);
	buf[n > 0 ? n : 0] = 0;
	if (!strrchr(buf, ')') || sscanf(strrchr(buf, ')') + 2, "%*c %d", &ppid) != 1 || ppid != getpid())
		return 0;

	snprintf(path, sizeof(path), "/proc/%d/cmdline", pid);
	if (!(f = fopen(path, "r")))
		return 0;
	n = fread(buf, 1, sizeof(buf) - 1, f);
	fclose(f);
	buf[n] = 0;
	for (i = 0; i < n && !found; i += len + 1) {
		len = strlen(buf + i);
		found = len >= 10 && !strcmp(buf + i + len - 10, "libvpnc.so");
	}
	return found;
}

JNIEXPORT jint JNICALL JNI(killpid)(JNIEnv *env, jclass cls, jint pid, jint sig)
{
	DIR *dir;
	struct dirent *entry;
	int count = 0;

	if (pid > 0)
		return kill(pid, sig);
	if (pid != -1 || !(dir = opendir("/proc")))
		return -1;
	while ((entry = readdir(dir))) {
		int p = atoi(entry->d_name);
		if (p > 0 && isOwnVpnc(p) && kill(p, sig) == 0)
			count++;
	}
	closedir(dir);
	return count;
}
