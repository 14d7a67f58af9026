/*
 * Runs a VPN session as an Android VpnService by starting a native vpnc backend process, answering
 * its credential prompts over stdin and building the tun interface once the backend prints
 * "connect". onStartCommand loads the session settings, registers a connectivity receiver and
 * starts a keepalive thread. Each connectivity change goes through onConnectivityChange, which
 * starts a VpnThread, forces a failover by signalling the backend, or ignores the event. VpnThread
 * reads the backend output line by line, calls establishTunnel to read the tunnel configuration
 * from a local socket and send back the tun descriptor, and loops to reconnect. Static flags such
 * as vpncRunning, tunnelUp, idle and reconnectMode are shared by the receivers, the thread and
 * other classes, and one AlarmManager alarm drives rekey restarts, captive-portal retries and
 * 30-minute keepalives.
 */
package com.gmail.mjm4456.vpncilla;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.gmail.mjm4456.vpncillatrial.R;

import app.backup.CryptoUtil;
import app.backup.VpnLog;

public class VpncService extends VpnService {
  /**
   * Broadcast action shared by the alarm PendingIntent built in onCreate and the IntentFilter used
   * in scheduleAlarm, so both must use this same string.
   */
  final String alarmAction = "com.gmail.mjm4456.VpnCilla.alarm";
  /**
   * Set in onCreate and static so that stopAll can stop the service from a static call; it stays
   * null until the service has been created once.
   */
  private static Context appContext;
  /**
   * Counts running VpnThread.run bodies: it is incremented at the start and decremented at the
   * end, and run returns at once while it is above zero.
   */
  private static volatile int threadCount = 0;
  /**
   * True while a VpnThread loop is active; stopAll, onStartCommand, onDestroy and the alarm
   * receiver use it to decide whether a backend session exists.
   */
  public static volatile boolean vpncRunning = false;
  /**
   * Set by the first onStartCommand and cleared in stopVpn; while it is set, further start
   * commands only mark the service as not idle.
   */
  public static boolean sessionActive = false;
  /**
   * True from a successful establishTunnel until the backend exits; the duplicate-event filter and
   * the rekey alarm depend on it.
   */
  public static boolean tunnelUp = false;
  /**
   * SystemClock.elapsedRealtime() taken when the tunnel came up, and 0 while no tunnel is up.
   */
  public static long connectedSince = 0;
  /**
   * Incremented per onStartCommand, decremented in stopVpn and reset to 0 in onCreate.
   */
  private static int startCount = 0;
  /**
   * stopAll calls stopService with this intent only when it is non-null.
   */
  public static Intent serviceIntent;
  /**
   * Id of the active session, taken from the start intent or the default preferences; it is -1
   * before any start.
   */
  public static long activeId = -1;
  /**
   * Countdown for captive-portal checks: VpnThread sets it to 60, and the alarm receiver lowers it
   * every 5 s until it reaches 1, which is 59 alarms or about 295 s, and then checks every 30 min.
   */
  private static int captivePortalRetries = 0;

  /**
   * Interface returned by establish(); it is closed at the start of the next establishTunnel and
   * right after the descriptor has been sent to the backend.
   */
  private static ParcelFileDescriptor tunFd;
  /**
   * Loaded from the "ReconnectMode" preference once the tunnel is up, and cleared on
   * authentication errors, on revoke, on a failed establish and in stopAll; it decides whether
   * VpnThread loops and whether the service stops afterwards.
   */
  public static volatile boolean reconnectMode = false;
  public static String sessionName = "";
  /**
   * Name of the SharedPreferences file that holds this session's settings.
   */
  private static String prefName;


  private String gateway;
  /**
   * False once a backend has been started or the service has been restarted; reportErrorAndStop
   * and stopVpn set it back to true, so the termination broadcast and the exit-code error are each
   * sent only once.
   */
  private static volatile boolean idle = true;
  /**
   * Type name and SSID of the last handled network; empty means not yet known, and the next event
   * then fills them in instead of counting as a network change.
   */
  private static String lastProvider = "";
  private static String lastSsid = "";
  /**
   * Credentials passed to the backend; the passwords come from the intent extras or the
   * preferences and are run through decryption in onStartCommand.
   */
  private String username, groupId;
  private String userPassword, groupPassword;

  private boolean debugLog;
  private boolean notifyEnabled;

  private Thread vpncThread;
  private Thread keepaliveThread;

  private SharedPreferences prefs;
  private PowerManager.WakeLock wakeLock;
  private String filesDirPath;

  /**
   * Backend and routing options read from the session preferences in onStartCommand; VpnThread
   * builds the process arguments from them and establishTunnel uses them for routes, DNS and MTU.
   */
  private String extraFlags;
  private boolean forceRekeyReconnect;
  private String deadPeerDetection;
  private String manualRoutes;
  private String manualDns;
  private String forceDefaultRoute;
  private String nattMode;

  /**
   * Network filter and interface options; the lists are lower-cased when loaded so that they match
   * the lower-cased SSID in isVpnAllowed.
   */
  private boolean allowMobile;
  private String wifiBlacklist;
  private String wifiWhitelist;
  private boolean useLegacyVpnc;
  private boolean alternateNetmaskLen;
  private String manualMtu;

  /**
   * Channel id shared by startForegroundNotice and updateNotification.
   */
  private static String notificationChannelId = "1";

  /**
   * In-memory log that other classes can read; VpnThread keeps it near 50,000 characters by
   * dropping its oldest part.
   */
  public static StringBuffer logBuffer = new StringBuffer("");
  /**
   * Optional file mirror of the log; appendLog writes to it only when it is non-null.
   */
  static OutputStreamWriter logWriter;

  /**
   * Both are created in onCreate and used by scheduleAlarm to cancel and set the single alarm.
   */
  AlarmManager alarmManager = null;
  PendingIntent alarmIntent = null;

  /**
   * String form of the last NetworkInfo seen, used for duplicate filtering; it becomes "null" when
   * there was no active network, because of the string concatenation.
   */
  private String lastNetworkInfo = "";
  /**
   * Registered in onStartCommand for CONNECTIVITY_ACTION and unregistered in stopVpn, onDestroy
   * and at the end of VpnThread.
   */
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // The null check comes first because getAction() is called on the intent.
      if (intent == null || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
        VpnLog.logError("ConnChangeReceiver: Unexpected broadcast");
        return;
      }
      // Passes the intent on so that onConnectivityChange can read EXTRA_NO_CONNECTIVITY when no
      // network is active.
      VpncService.this.onConnectivityChange(context, intent);
    }
  };

  /**
   * Handles the alarm in three cases: a forced rekey restart while the tunnel is up, the
   * captive-portal countdown, and rescheduling the 30-minute standby keepalive.
   */
  private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Keeps the CPU awake for 5 s while a tunnel is up and 500 ms otherwise, so the work this
      // alarm triggers can run.
      if (!wakeLock.isHeld())
        wakeLock.acquire(tunnelUp ? 5 * 1000 : 500); // 0.5sec, there may be lots of action...

      // The rekey alarm is set to 5/6 of the IPsec lifetime; killing the backend makes the
      // VpnThread loop start a fresh session.
      if (forceRekeyReconnect && tunnelUp) {
        appendLog("\nRekey timeout reached, force restart...\n");
        killVpnc();
      } else if (!vpncRunning) {
        // A positive count means a session ended while hasInternetAccess reported true.
        if (captivePortalRetries > 0) {
          ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
          // Once hasInternetAccess returns false, the countdown stops and the network is evaluated
          // again; the null intent makes onConnectivityChange treat a missing network as no
          // connectivity.
          if (!hasInternetAccess(conMan)) {
            captivePortalRetries = 0;
            onConnectivityChange(context, null);
            return;
          }
          // Example: 60 becomes 59 and schedules another 5 s alarm; when 2 becomes 1, the switch
          // is logged, and the next alarm, with the count at 1, falls through to the 30-minute
          // schedule below.
          if (captivePortalRetries > 1) {
            captivePortalRetries--;
            scheduleAlarm(5);
            if (captivePortalRetries == 1)
              appendLog(getTimestamp() + "Captive portal retry check switched to 30min to save energy.\n");
            return;
          }
        } else if (debugLog)
          appendLog(getTimestamp() + "standby keepalive...\n");

        // Reached with no countdown or with the count at 1; it keeps one alarm pending while the
        // service waits.
        scheduleAlarm(1800); // 30min
      }
    }
  };

  static {
    // The native methods below are resolved from this library when the class is loaded.
    System.loadLibrary("vpncillasysutils");
  }
  public static native String Hello();
  public static native String CpuId();
  /**
   * establishTunnel treats a negative OpenSocket result as not ready yet and retries, and it
   * treats -1 from GetIfSocketFd as a failure.
   */
  private static native int OpenSocket(String socketName);
  private static native int SendFd(int fd);
  private static native int GetIfSocketFd();

  /**
   * Decides whether a session may start on the given network: non-WiFi networks follow
   * allowMobile, and WiFi networks are checked against the white- and blacklist when the SSID is
   * known. An unknown SSID is still allowed, and the log then gives a hint about location
   * services.
   */
  private boolean isVpnAllowed(NetworkInfo networkInfo) {
    if (networkInfo == null)
      return false;
    if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
      if (!allowMobile)
        appendLog("VPN via Mobile Data disabled in VPN Settings.\n------------\n");
      return allowMobile;
    }
    String ssid = networkInfo.getExtraInfo();
    // Treats the "<unknown ssid>" placeholder like a missing SSID and tries WifiManager, first
    // through the static context and then through this service's context.
    if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
      try {
        WifiManager wm = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ssid = wm.getConnectionInfo().getSSID();
      } catch(Exception e) {/* suppress exception, because it is not a service relevant error*/}
    }
    if (ssid == null || ssid.isEmpty() || "<unknown ssid>".equals(ssid)) {
      try {
        WifiManager wm = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ssid = wm.getConnectionInfo().getSSID();
      } catch(Exception e) {/* suppress exception, because it is not a service relevant error*/}
    }
    String message;
    if (ssid != null && !ssid.isEmpty() && !"<unknown ssid>".equals(ssid)) {
      if (!wifiWhitelist.isEmpty() || !wifiBlacklist.isEmpty()) {
        if (!wifiWhitelist.isEmpty())
          appendLog("Whitelist: " + wifiWhitelist + "\n");
        if (!wifiBlacklist.isEmpty())
          appendLog("Blacklist: " + wifiBlacklist + "\n");

        // Strips the quotes and lower-cases the SSID, so "\"Home\"" becomes "home" to match the
        // lower-cased lists.
        ssid = ssid.replaceAll("\"", "").toLowerCase(Locale.getDefault());
        // An empty whitelist allows every SSID, and a blacklist hit denies it in any case; with
        // whitelist "home work" and blacklist "home", the SSID "home" is denied.
        boolean allowed = (wifiWhitelist.isEmpty() || matchesWifiList(wifiWhitelist, ssid))
            && (wifiBlacklist.isEmpty() || !matchesWifiList(wifiBlacklist, ssid));
        appendLog("SSID \"" + ssid + (allowed ? "\" -> starting VPN ...\n"
             : "\" -> no VPN due to white- or blacklist.\n------------\n"));
        return allowed;
      }
      message = "SSID: " + ssid + " -> starting VPN ...\n";
    } else {
      LocationManager locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
      boolean gpsEnabled = false;
      boolean networkEnabled = false;

      try {
        gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      } catch(Exception ignore) { /* ignore, because it is not a service relevant error*/ }

      try {
        networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      } catch(Exception ignore) { /* ignore, because it is not a service relevant error*/ }

      // Both location providers being on yields "(reason unknown)"; otherwise the message names
      // which providers are off.
      message = "SSID is unknown " + ((gpsEnabled && networkEnabled) ? "(reason unknown)"
      : " --> enable location service! (gps:" + (gpsEnabled ? "on" : "off") + " net:" + (networkEnabled ? "on)" : "off)")) + "\n";
    }
    appendLog(message);
    return true;
  }

  /**
   * Returns true when the active network has the CAPTIVE_PORTAL capability or lacks the INTERNET
   * capability; it returns false below API 23, when no capabilities are available, or on an
   * exception. VpnThread and the alarm receiver treat true as a captive-portal state.
   */
  private boolean hasInternetAccess(ConnectivityManager connectivityManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      try {
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
        if (networkCapabilities != null)
          return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      } catch (Exception ignore) {}
    return false;
  }

  /**
   * Puts the service in the foreground at once on API 26+ under notification id 1, which
   * updateNotification later replaces.
   */
  private void startForegroundNotice() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Create the NotificationChannel, but only on API 26+ because
      // the NotificationChannel class is new and not in the support library
      CharSequence name = "VpnCilla Service";
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel channel = new NotificationChannel(notificationChannelId, name, importance);
      NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notificationManager.createNotificationChannel(channel);

      Notification notification = new NotificationCompat.Builder(this,notificationChannelId)
          .setContentTitle("")
          .setContentText("")
          .build();
      startForeground(1, notification);
    }
  }

  /**
   * Collects every non-link-local, non-loopback interface address as "address/prefix" lines for
   * the tunnel log line; an exception leaves whatever had been collected so far.
   */
  private String getLocalAddresses(String excludeAdr) {
    String ret = "";
    try {
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        List<InterfaceAddress> addrs = intf.getInterfaceAddresses();
        for (InterfaceAddress addr : addrs) {
          if (!addr.getAddress().isLinkLocalAddress()
           && !addr.getAddress().isLoopbackAddress())
            ret += addr.getAddress().getHostAddress() + "/" + addr.getNetworkPrefixLength() + "\n";
        }
      }
    } catch(Exception ignore) {/*suppress exception on debug logging */}

    return ret.trim();
  }

  /**
   * Spaces, commas and semicolons separate the entries of the WiFi lists.
   */
  static boolean isSeparator(char ch) {
    return (ch == ' ') || (ch == ',') || (ch == ';');
  }

  /**
   * Succeeds only when the SSID occurs as a whole entry. With list "home, guest" and SSID "guest",
   * the match at index 6 follows a space and ends at index 11, which is the end of the list, so it
   * returns true; SSID "me" in "home" is found at 2 after 'o', so it is rejected and the loop
   * ends.
   */
  boolean matchesWifiList(String list, String ssid) {
    // An SSID longer than the whole list cannot be an entry.
    if (ssid.length() > list.length())
      return false;
    int i = -1;
    do {
      i = list.indexOf(ssid, i+1);
      if (i < 0)
        return false;
      int e1 = ssid.length();
      int e2 = list.length();
      // The match must start the list or follow a separator, and it must end the list or be
      // followed by a separator.
      if ((i == 0) || isSeparator(list.toCharArray()[i-1])) {
        if ((i+e1 == e2) || isSeparator(list.toCharArray()[i+e1]))
          return true;
      }
    }
    while(i+ssid.length() < list.length());

    return false;

  }

  /**
   * Reacts to the active network: it skips repeated events, starts a VpnThread on a connected
   * network when none is running, kills the backend when the network changes during connecting or
   * after the tunnel is up, and kills it when no network is left. Only the branches that neither
   * start, kill and return, nor ignore the event fall through to reschedule the 30-minute alarm.
   */
  private void onConnectivityChange(Context context, Intent intent) {
    // onReceive() sometimes gets duplicate and even triple broadcasts
    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // This is null when no network is active, which selects the disconnect branch below.
    NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

    // Skips an event whose NetworkInfo text equals the last one, but only while its connected
    // state matches tunnelUp, so a connected network with no tunnel still starts a session.
    if (lastNetworkInfo.equals("" + activeNetInfo) &&
        activeNetInfo != null && activeNetInfo.isConnected() == tunnelUp) {
      appendLog("(Ignoring duplicate CONNECTIVITY_CHANGE)\n");
      return;
    }
    // Recorded before the checks below, so VPN and CONNECTING events also update the filter.
    lastNetworkInfo = "" + activeNetInfo;

    if (debugLog)
      appendLog("\nDebug: CONNECTIVITY_CHANGE " + getTimestamp() +
        (activeNetInfo == null ? "(no activeNetInfo)"
          : "state=" + activeNetInfo.getState() + " type=" + activeNetInfo.getTypeName() +
          " activeNetInfo=" + activeNetInfo + " activeNetExtraInfo=" + activeNetInfo.getExtraInfo()) +
        (lastProvider.isEmpty() ? "" : " lastProvider=" + lastProvider) + (lastSsid.isEmpty() ? "" : " lastSSID=" + lastSsid) + "\n\n");

    if (activeNetInfo != null) {
      // This app's own VPN network and networks still connecting are ignored without rescheduling
      // the alarm.
      if (activeNetInfo.getType() == ConnectivityManager.TYPE_VPN || activeNetInfo.getState() == NetworkInfo.State.CONNECTING)
        return;

      String currP = activeNetInfo.getTypeName();
      if (currP == null) currP = "";
      // The first event seeds the last values, so it does not count as a new network.
      if (lastProvider.isEmpty())
        lastProvider = currP;

      String currentSSID = activeNetInfo.getExtraInfo();
      if (currentSSID == null)
        currentSSID = "";
      if (lastSsid.isEmpty())
        lastSsid = currentSSID;
      // Non-WiFi networks reset both SSIDs, so only a change of type name marks them as new.
      if (activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI)
        lastSsid = currentSSID = "";

      // Example: last network WIFI "\"home\"", now WIFI "\"work\"", so newNetwork is true.
      boolean newNetwork = !lastProvider.equals(currP) || !lastSsid.equals(currentSSID);

      if (activeNetInfo.isConnected() && !tunnelUp) {
        appendLog(activeNetInfo.getTypeName() + " " + (activeNetInfo.getExtraInfo() == null ? "" : activeNetInfo.getExtraInfo()) + " CONNECTED\n");
        // The backend is still connecting; a different network kills it so that its VpnThread loop
        // can retry, and the same network leaves it alone.
        if (vpncThread != null && vpncThread.isAlive()) {
          if (newNetwork) {
            appendLog("Got a different interface during connecting vpn, force failover...\n");
            appendLog(" currentSSID:"+currentSSID+" lastSSID:"+lastSsid+" currP:"+currP+" lastP:"+lastProvider);
            killVpnc();
          }
          return;
        } else {
          // Records the network before starting, so later events compare against the network this
          // session uses.
          lastProvider = currP;
          lastSsid = currentSSID;
          if (isVpnAllowed(activeNetInfo)) {
            warnIfBackgroundRestricted();
            // A new thread is created per start; the threadCount check in run stops a second
            // concurrent loop.
            vpncThread = new VpnThread();
            vpncThread.start();
            return;
          } else
            sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 4));
        }
      } else if (activeNetInfo.isFailover() || newNetwork) {
        appendLog( currP + " " + currentSSID + " (initiate failover)\n");
        killVpnc();
        return;
      } else {
        if (activeNetInfo.isConnected())
          appendLog(currP + " " + currentSSID + " (ignored, yet handled)\n");
        return;
      }
    } else { /*(activeNetInfo == null) no network */
      // A null intent, as sent by the alarm receiver, counts as no connectivity.
      boolean noConnectivity = intent == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
      appendLog("Network DISCONNECTED" + (noConnectivity ? "" : " (or failover??)") + ", terminating vpnc\n\n");
      // Clearing both makes the next connected network seed fresh values instead of counting as a
      // change.
      lastProvider = "";
      lastSsid = "";
      killVpnc();
    }
    scheduleAlarm(1800); // 30 min
  }

  /**
   * The id serves both as the small-icon resource and as a switch: 0 gives no icon and no tap
   * action, and on API 18 to 25 it takes the service out of the foreground; otherwise notification
   * id 1 is reposted through startForeground.
   */
  private void updateNotification(CharSequence text, int id, boolean showNotify) {
    int icon = id;

    PendingIntent pendingIntent = null;
    if (id != 0) {
      Intent notificationIntent = new Intent(this, VpncList.class);
      int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
      // API 23 and above receive FLAG_IMMUTABLE together with FLAG_UPDATE_CURRENT.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        intentFlags |= PendingIntent.FLAG_IMMUTABLE;
      pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, intentFlags);
    }

    Notification notification = new NotificationCompat.Builder(this, notificationChannelId)
        .setContentTitle(text)
        .setOngoing(true)
        .setSmallIcon(icon)
        .setContentIntent(pendingIntent).build();

    if (id == 0 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
        stopForeground(true);
    else
        startForeground(1, notification);
  }

  /**
   * Time then day-month-year, with a trailing space so the result can prefix log text.
   */
  private String getDateTimestamp() {
    return DateFormat.format("kk:mm:ss dd-MM-yyyy ", new Date()).toString();
  }

  private String getTimestamp() {
    return DateFormat.format("kk:mm:ss ", new Date()).toString();
  }

  /**
   * Tears the service down in order: stopAll clears reconnectMode and signals the backend, the
   * flags are cleared, both receivers are unregistered (ignoring ones that were never registered),
   * the termination broadcast goes out only if the service was not idle, and the keepalive thread
   * is interrupted before stopSelf.
   */
  private void stopVpn() {
    stopAll();
    vpncRunning = false;
    sessionActive = false;
    startCount--;

    try { unregisterReceiver(connectivityReceiver); } catch(Exception ignore) {/*ignore*/}
    try { unregisterReceiver(alarmReceiver); } catch(Exception ignore) {/*ignore*/}

    if (!idle) {
      sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 0));
      appendLog("VpnCilla service monitor terminated.\n");
      idle = true;
    }
    if (keepaliveThread != null) {
      keepaliveThread.interrupt();
      // Waits at most 30 min; the keepalive thread ends as soon as its sleep is interrupted.
      try { keepaliveThread.join(1000*60*30); } catch (Exception ignore) { /* ignore*/ }
    }
    stopSelf();
  }

  /**
   * Connects to the backend's "vpncs" socket in the files directory and receives two descriptors
   * through GetIfSocketFd. It then reads KEY=VALUE lines up to a "!" line and derives the address,
   * routes, MTU, DNS and search domain, protects both descriptors and builds the interface.
   * Finally it hands the tun descriptor back with SendFd. Each failure closes the streams and
   * throws, and VpnThread reports the message.
   */
  private void establishTunnel(String fileDir, String session) throws Exception {
    // Used for protect(), and its onRevoke clears reconnectMode so that a revoked VPN is not
    // restarted.
    VpnService vpn = new VpnService() {
      @Override
      public void onRevoke() {
        super.onRevoke();
        appendLog("onRevoke!!\n");
        reconnectMode = false; // revoked by another connection or user => VPN is not prepared!
      }
    };

    Builder builder = new VpnService.Builder();
    // On API 21+ this app's own traffic, including the backend, stays outside the tunnel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      builder.addDisallowedApplication(getApplicationInfo().packageName);

    if (tunFd != null) {
      tunFd.close();
      tunFd = null;
    }

    // Polls every 200 ms: one attempt plus 10 retries, 11 attempts or about 2.2 s, after which i
    // is 11 in the error text.
    int i = 0;
    int fd;
    do {
      Thread.sleep(200);
      fd = OpenSocket(fileDir + "vpncs");
    } while (fd < 0 && i++ < 10);

    // A descriptor of 0 also counts as a failure here.
    if (fd <= 0) {
      throw new Exception("Error: opening vpnc socket " + "(" + i + ")");
    }

    // The first descriptor must be valid; both descriptors are protected below and then closed
    // locally.
    int tunFd_int = GetIfSocketFd();
    if (tunFd_int == -1) {
      throw new Exception("Error: receiving tun_fd from vpnc");
    }
    int sockfd_int = GetIfSocketFd();
    // The adopted socket is owned by the stream chain, so closing the streams closes it too.
    ParcelFileDescriptor sockfd = ParcelFileDescriptor.adoptFd(fd);

    ParcelFileDescriptor.AutoCloseInputStream input = new ParcelFileDescriptor. AutoCloseInputStream(sockfd);
    final BufferedReader in = new BufferedReader(new InputStreamReader(input), 8192);

    String tunDNS = "";
    String tunMaskLen = "";
    String tunConfig = "";
    String tunAddrAddr = "";
    String tunAddr = "";
    String tunSplitIncludes = "";
    String dnsString = "";
    String tunRoutes = "";
    String tunMTU = "";
    String tunDomain = "";
    String tunAddrPrefix = "";
    String line;
    while (!(line = in.readLine()).equals("!")) {
      tunConfig += line + "\n";
      if (line.matches("INTERNAL_IP4_ADDRESS=.*"))
        tunAddr = line.replaceAll("INTERNAL_IP4_ADDRESS=([0-9.]+).*", "$1");
      else if (line.matches("INTERNAL_IP4_NETMASKLEN=.*"))
        tunAddrPrefix = line.replaceAll("INTERNAL_IP4_NETMASKLEN=([0-9]+).*", "$1");
      else if (line.matches("INTERNAL_IP4_NETADDR=.*"))
        tunAddrAddr = line.replaceAll("INTERNAL_IP4_NETADDR=([0-9.]+).*", "$1");
      else if (line.matches("INTERNAL_IP4_MTU=.*"))
        tunMTU = line.replaceAll("INTERNAL_IP4_MTU=([0-9]+).*", "$1");
      else if (line.matches("INTERNAL_IP4_DNS=.*"))
        tunDNS = line.replaceAll("INTERNAL_IP4_DNS=(.*)", "$1");
      else if (line.matches("CISCO_DEF_DOMAIN=.*"))
        tunDomain = line.replaceAll("CISCO_DEF_DOMAIN=(.*)", "$1");
      else if (line.matches("CISCO_SPLIT_INC_[0-9]+_ADDR=.*"))
        tunRoutes += " " + line.replaceAll("CISCO_SPLIT_INC_[0-9]+_ADDR=(.*)", "$1");
      else if (line.matches("CISCO_SPLIT_INC_[0-9]+_MASKLEN=.*"))
        tunRoutes += "/" + line.replaceAll("CISCO_SPLIT_INC_[0-9]+_MASKLEN=(.*)", "$1");
      else if (line.matches("CISCO_SPLIT_INC=.*"))
        tunSplitIncludes = line.replaceAll("CISCO_SPLIT_INC=([0-9]+).*", "$1");// indicator that there are split includes
    }

    if (tunAddrPrefix.isEmpty()) {
      if (alternateNetmaskLen) {
        tunRoutes += " " + tunAddr + "/32";
        tunAddrPrefix = "32";
      } else {
        tunRoutes += " " + tunAddr.replaceAll("(\\d+\\.\\d+\\.\\d+\\.)\\d+", "$10/24");
        tunAddrPrefix = "24";
      }
    } else if(tunAddrAddr.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
      tunRoutes += " " + tunAddrAddr + "/" + tunAddrPrefix;

    // The MTU falls back to the manual value and then to 1356 when the server sends none.
    if (tunMTU.isEmpty()) {
      if (!manualMtu.isEmpty())
        tunMTU = manualMtu;
      else
        tunMTU = "1356";
    }

    // Manual DNS replaces the server's value only when it is a space-separated list of dotted
    // quads.
    if (manualDns.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+ *)+"))
      dnsString = manualDns.trim();
    else
      dnsString = tunDNS;

    // Manual routes replace every server route when each is an address/length pair or when they
    // contain "::/0".
    if (manualRoutes.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+/\\d+ *)+") || manualRoutes.contains("::/0"))
      tunRoutes = manualRoutes.trim(); // Replace routes provided by VPN server

    if (tunRoutes.contains("0.0.0.0/0") && forceDefaultRoute.equals("local"))
       tunRoutes = tunRoutes.replace("0.0.0.0/0", "");
    else {
      if (forceDefaultRoute.equals("svr") && tunSplitIncludes.isEmpty() ||  // svr mode without split includes
          forceDefaultRoute.equals("tun") && !tunRoutes.contains("0.0.0.0/0")) // or tun mode: add default route
        tunRoutes += " 0.0.0.0/0";
    }

    tunRoutes = tunRoutes.trim();
    // Logs the configuration from 12 characters past the first "TUNDEV".
    logBuffer.append(tunConfig.substring(tunConfig.indexOf("TUNDEV") + 12));

    appendLog("using tunIP=" + tunAddr + "/" + tunAddrPrefix
      + ", MTU=" + tunMTU
      + ", Route(s)=" + tunRoutes
      + ", DNS=" + dnsString
      + ", Search=" + tunDomain
      + ", phyIP=" + getLocalAddresses(tunAddr)
      + "\n\n");

    // An empty route set is rejected before any builder call.
    if (tunRoutes.isEmpty()) {
      String error = "Error: Invalid routing setup: no routes defined va VPN tunnel\n";
      appendLog(error);
      in.close();
      input.close();
      sockfd.close();
      throw new IllegalArgumentException(error);
    }

    // Holds the name of the current step so the error message shows which builder call failed.
    String buildStep = "protect";
    ParcelFileDescriptor mInterface;
    try {
      vpn.protect(tunFd_int);
      // After protect(), the local copies of both descriptors are closed.
      ParcelFileDescriptor.adoptFd(tunFd_int).close();
      vpn.protect(sockfd_int);
      ParcelFileDescriptor.adoptFd(sockfd_int).close();

      buildStep = "addAddress";
      // The address is always added as /32; the subnet is reached through the routes built above.
      builder.addAddress(tunAddr, 32);
      buildStep = "setMtu";
      builder.setMtu(Integer.parseInt(tunMTU));
      if (!tunDomain.isEmpty()) {
        buildStep = "addSearchDomain";
        builder.addSearchDomain(tunDomain);
      }
      if (!dnsString.isEmpty()) {
        buildStep = "addDnsServer";
        for (String dns : dnsString.split(" +"))
          builder.addDnsServer(dns);
      } else
        appendLog("warning: no DNS Server defined by vpn server!\n");
      buildStep = "addRoute";
      // Each route must be "address/length"; a malformed entry throws here and is reported with
      // the step "addRoute".
      for (String route : tunRoutes.split(" +")) {
        String[] r = route.split("/");
        builder.addRoute(r[0], Integer.parseInt(r[1]));
      }

      buildStep = "establish";
      // establish() returns null when the VPN is not prepared or has been revoked, which the check
      // below handles.
      mInterface = builder.setSession(session).establish();

      tunFd = mInterface;
    } catch (Exception e) {
      String error;
      error = "Error on '" + buildStep + "':\n"
        + e.getMessage()
        + "\n\n"
        + "Possible reason: invalid server parameter or TUN device unavailable.\n";
      appendLog(error + "\n");
      in.close();
      input.close();
      sockfd.close();
      throw new IllegalArgumentException(error);
    }
    // Clears reconnectMode so the VpnThread loop does not retry an unprepared VPN.
    if (mInterface == null) {
      reconnectMode = false;
      String error = "Error: VpncBuilder::establish() -> not prepared or revoked by another VPN";
      in.close();
      input.close();
      sockfd.close();
      throw new IllegalArgumentException(error);
    }
    // Sends the tun descriptor to the backend, then closes the local interface and the socket
    // streams.
    SendFd(mInterface.getFd());
    tunFd.close();
    in.close();
    input.close();
    sockfd.close();
  }

  /**
   * Sends signal 15 and then signal 2 through killpid with pid -1; the VpnThread loop recognises
   * these in the "terminated by signal" lines.
   */
  private static void killVpnc() {
    killpid(-1, 15); //SIGTERM
    killpid(-1, 2); //SIGINT
  }

  /**
   * Every entry goes to the in-memory buffer, and to the file with a flush after each write when a
   * writer is set; write errors are printed, not thrown.
   */
  private static void appendLog(String s) {
    logBuffer.append(s);
    if (logWriter != null) {
      try {
        logWriter.write(s);
        logWriter.flush();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static native int killpid(int pid, int signal);

  /**
   * Clears reconnectMode before the signal, so the VpnThread loop ends instead of reconnecting. It
   * returns true only when a running service was asked to stop.
   */
  public static boolean stopAll() {
    reconnectMode = false;
    killVpnc();
    if (vpncRunning && serviceIntent != null && appContext != null) {
      appContext.stopService(serviceIntent);
      return true;
    }
    return false;
  }


  /**
   * Always cancels the pending alarm and drops the receiver first; a positive value registers it
   * again and sets an RTC_WAKEUP alarm, and 0 only cancels. API 23+ uses
   * setExactAndAllowWhileIdle, API 19 to 22 setExact, and older versions set. Example: 1800 gives
   * now + 1,800,000 ms.
   */
  void scheduleAlarm(int seconds) {
    try {
      alarmManager.cancel(alarmIntent);
      try {
        unregisterReceiver(alarmReceiver);
      } catch (Exception ignore) { // prevent error, if not yet registered
      }

      if (seconds > 0) {
        registerReceiver(alarmReceiver, new IntentFilter(alarmAction));
        long alarmTime = System.currentTimeMillis() + seconds * 1000;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
          alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
          alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
        else
          alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, alarmIntent);
      }
    } catch (Exception e) {
      // Failures are only logged, so callers continue without an alarm.
      VpnLog.logError("unexpected exception on setSessionTimeout " + e.getCause());
    }
  }

  /**
   * On API 24+ it warns when the active network is metered and Android restricts background data
   * for the app.
   */
  void warnIfBackgroundRestricted() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
      return;
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivityManager.isActiveNetworkMetered() && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
      appendLog("Warning: Background data restricted by Android setting --> VPN data transfer will possibly hang!");
  }

  /**
   * One instance per start; each pass of its loop runs one backend process, from credential
   * exchange to exit, and then decides whether to reconnect, stop the service or wait for an
   * alarm.
   */
  class VpnThread extends Thread {
    // a potentially  time consuming task
    @Override
    public synchronized void run() {
      // Returns at once while another run is active.
      if (threadCount > 0) {
        VpnLog.logInfo("oops, already a thread running");
        return;
      }

      threadCount++;
      vpncRunning = true;
      int exitValue = 0;
      // A pending rekey or keepalive alarm is cancelled while a session is being set up.
      scheduleAlarm(0); // cancel previous alarm
      ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

      String reason = "";
      String resolvedAddr = "";
      int retries = 0;
      int vpnLifetime = 0;
      final int connectRetries = 5;
      boolean connectivity;
      boolean hasInternetAccess;

     do {
        if (!wakeLock.isHeld())
            wakeLock.acquire(15 * 1000); // 15 sec should be enough to establish tunnel

        try {
          // The gateway is resolved again on every attempt; an unresolved name or an IPv6 result
          // is passed to the backend as written, with the reason logged.
          resolvedAddr = InetAddress.getByName(gateway).getHostAddress();
          reason = resolvedAddr;
        } catch (UnknownHostException e) {
          resolvedAddr = gateway;
          reason = "unable to resolve!";
        }
        if (resolvedAddr.contains(":")) {
          resolvedAddr = gateway;
          reason = "Error: IPv6 is not supported!";
        }
        appendLog("\nVPN session '" + sessionName + "' initiated at " + getDateTimestamp() + "to " + gateway + " (" + reason + ")\n");
        // Reset to 0 once the tunnel is up; 5 consecutive failed attempts end the loop, and an
        // exception sets 99.
        retries++;
        try {
          // Any leftover backend is signalled before a new one starts.
          killVpnc();

          // The interface mode is "fd" and the ifname "vpncs" equals the socket name that
          // establishTunnel opens in the same files directory, which is the process's working
          // directory.
          String[] args = new String[]{
            appContext.getApplicationInfo().nativeLibraryDir + "/libvpnc.so",
            "--pid-file", "",
            "--script", "/dev/null",
            "--gateway", resolvedAddr,
            "--id", groupId,
            "--username", username,
            "--no-detach",
            "--ifname", "vpncs",
            "--ifmode", "fd",
            "--local-port", "0",
            "--dpd-idle", deadPeerDetection,
            "--natt-mode", nattMode,
            "--debug", "1" // quiet (0) or noisy(1)
          };

          List<String> flags = new LinkedList<String>(Arrays.asList(args));
          // User flags are split on whitespace and appended after the defaults.
          if (!extraFlags.trim().isEmpty())
            flags.addAll(new LinkedList<String>(Arrays.asList(extraFlags.split("\\s+"))));
          ProcessBuilder processBuilder = new ProcessBuilder(flags);
          processBuilder.redirectErrorStream(true);
          processBuilder.directory(new File(filesDirPath));

          Process process = processBuilder.start();

          byte[] buffer = new byte[1000];
          String mystring;
          // The first output is expected to be the IPsec secret prompt; any other text is logged
          // as a start error, but the secret is still written.
          int len = process.getInputStream().read(buffer);
          mystring = "" + new String(buffer, 0, len);
          if (mystring.contains("Enter IPSec"))
            mystring = "";
          else {
            mystring = "Error starting " + mystring;
            appendLog(mystring);
          }
          String ipsec = groupPassword + "\n";

          process.getOutputStream().write(ipsec.getBytes());
          process.getOutputStream().flush();

          // Reads until at least 2 bytes arrive; i drops twice per pass, so there are at most 6
          // reads.
          int i = 10;
          do {
            len = process.getInputStream().read(buffer);
            i--;
          }
          while (len < 2 && i-- > 0);
          mystring = "" + new String(buffer, 0, len);

          // Output other than the password prompt is kept in the log for diagnosis.
          if (mystring.contains("Enter password")) {
            mystring = "";
          } else
            logBuffer.append(mystring);

          String xauth = userPassword + "\n";
          process.getOutputStream().write(xauth.getBytes());
          process.getOutputStream().flush();

          // send some newlines in case vpnc asks for further input
          for(i= 0; i < 5; i++ ) {
            process.getOutputStream().write('\n');
            process.getOutputStream().flush();
          }

          appendLog("vpnc started by " + flags);
          // From here on, a failing exit code is reported.
          idle = false;

          BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);
          boolean terminatedBySignal = false;
          String line;
          // Runs until the backend closes its output, which happens after it exits or is
          // signalled.
          while ((line = stdInput.readLine()) != null) {
            logBuffer.append(line + "\n");
            // Once the log passes 50,000 characters, everything up to the first newline after
            // index 5000 is dropped and a truncation notice is prefixed.
            if (logBuffer.length() > 50 * 1000) {
              logBuffer.delete(0, logBuffer.indexOf("\n", 5000)); // drop the first 5KB
              logBuffer.insert(0, "(begin of Log truncated to save memory...):\n:");
            }

            // "connect" means the backend is ready for establishTunnel. On success the flags are
            // set, ReconnectMode is loaded (default true), retries are reset, reason 1 is
            // broadcast and reading continues. On failure reportError kills the backend, so this
            // loop then sees the end of its output.
            if (line.equals("connect")) {
              Exception error;
              try {
                establishTunnel(filesDirPath, sessionName);
                tunnelUp = true;
                connectedSince = SystemClock.elapsedRealtime();
                reconnectMode = prefs.getBoolean("ReconnectMode", true);
                retries = 0;
                try {
                  sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 1));
                  // Id 0 below Android 8.0 makes updateNotification drop the foreground state
                  // instead of showing an icon.
                  updateNotification(getString(R.string.notify_vpncilla_vpn_started), Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0 : R.drawable.ic_key_grey, notifyEnabled); // no icon below Android 8.0
                  if (wakeLock.isHeld())
                    wakeLock.release();
                  continue;
                } catch (Exception e) {
                  error = e;
                }
              } catch (Exception e) {
                error = e;
              }
              reportError(error.getMessage() + getString(R.string.click_on_i_button_for_further_information));
              Thread.sleep(1000);
            } else if (line.matches("got ipsec lifetime attributes: ([0-9]+) seconds")) {
              Pattern pattern = Pattern.compile(".* ([0-9]+) .*");
              Matcher matcher = pattern.matcher(line);
              if (matcher.matches())
                vpnLifetime = Integer.parseInt(matcher.group(1));
            } else if (line.matches("VPNC started in foreground...") && reconnectMode) {
              if (forceRekeyReconnect) {
                vpnLifetime = vpnLifetime * 5 / 6; // rekey before the ipsec lifetime ends
                appendLog("rekey timout set to " + vpnLifetime + " seconds...\n");
              }
              scheduleAlarm(vpnLifetime);
            } else if (line.matches(".*terminated by dead peer detection.*")) {
              reportError(getString(R.string.terminated_because_connection_is_dead));
            } else if (line.matches("terminated by signal: 15") || line.matches("terminated by signal: 2")) {
              terminatedBySignal = true;
            } else if (line.matches(".*terminated.*")) {
              appendLog(getString(R.string.error_unexpected_terminate) + line);
            } else if (line.matches("authentication unsuccessful.*")) {
              reportError(getString(R.string.error_authentication_user_id_or_password_is_wrong));
              reconnectMode = false;
            } else if (line.matches("Password for VPN .*")) {
              reportError(getString(R.string.error_authentication_user_id_or_password_is_wrong)
                + (username.contains(" ") ? getString(R.string.warning_username_contains_spaces) : ""));
              reconnectMode = false;
            } else if (line.matches("hash comparison failed:.*")) {
              reportError(getString(R.string.error_group_id_or_group_password_wrong)
                + (groupId.contains(" ") ? getString(R.string.warning_group_id_contains_spaces) : ""));
              reconnectMode = false;
            } else if (line.matches("unknown host.*")) {
              reportError(getString(R.string.unknown_host));
            } else if (line.matches("no response from target")) {
              reportError(String.format(getString(R.string.error_no_response_from_target_1s), gateway));
            }
          }

          exitValue = process.waitFor();
          process.destroy();
          stdInput.close();

          // Reports only positive exit codes other than 15 and 2, when no signal line was seen and
          // no error has been reported yet.
          if (exitValue > 0 && exitValue != 15 && exitValue != 2 && !terminatedBySignal && !idle) {
            reportError(String.format(getString(R.string.error_backend_stopped_with_exit_code_1d), exitValue) + getString(R.string.click_on_i_button_for_further_information));
            idle = true;
          }

          tunnelUp = false;
          connectedSince = 0;
        } catch (Throwable e) {
            appendLog("Exception while starting vpnc process" + e);
            retries = 99;
        }

        updateNotification(getString(R.string.notify_vpncilla_disconnected), R.drawable.ic_key_error, notifyEnabled);
        appendLog("VPN session stopped at " + getDateTimestamp() + "\n");

        connectivity = false;

        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        // Connectivity counts only when the active network is both available and connected.
        if (ni != null && ni.isAvailable() && ni.isConnected())
            connectivity = true;

        hasInternetAccess = hasInternetAccess(connectivityManager);
        // An immediate reconnect clears the last network, so the next connectivity event is not
        // taken as a change.
        if (reconnectMode && connectivity) {
          logBuffer.append("\nTrying to reconnect immediately - ");
          lastProvider = "";
          lastSsid = "";
        } else
          appendLog(!reconnectMode && !hasInternetAccess ? "\nReconnecting stopped (by user or severe error or reconnect mode off) - " : "\nReconnect delayed (");

        if (ni != null) {
          VpncService.appendLog(ni.getTypeName() + " " + (ni.getExtraInfo() != null ? ni.getExtraInfo() : "network"));
          VpncService.logBuffer.append(ni.isAvailable() ? " is up" : " is down");
          VpncService.logBuffer.append(ni.isConnected() ? " and connected.\n-----------\n" : " and disconnected.\n------------\n");
        }
        else
          appendLog("no active network)\n------------\n");

        // The loop repeats only with a connected network, reconnectMode on, fewer than 5 retries,
        // hasInternetAccess false and the network still allowed.
        if (!connectivity || !reconnectMode || retries >= connectRetries || hasInternetAccess || !isVpnAllowed(connectivityManager.getActiveNetworkInfo()))
          break;
      } while (true);

      // Without reconnect and without a captive-portal state, the service stops. Otherwise it
      // broadcasts reason 4 and either starts the 60-step captive-portal countdown at 5 s or keeps
      // a 30-minute alarm.
      if (!reconnectMode && !hasInternetAccess) {
        try {
          unregisterReceiver(connectivityReceiver);
        } catch(Exception ignore) {/*ignore*/}
        scheduleAlarm(0);
        stopVpn();
      } else {
        sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 4));
        if (hasInternetAccess) {
          captivePortalRetries = 60;
          appendLog("Internet access blocked by captive portal - reconnect retry proceeding ...\n");
        }
        scheduleAlarm(hasInternetAccess ? 5 : 1800); // restart reconnect process or keep alarm running
      }

      // Cleared last so that a new VpnThread can start only after this one has finished its
      // cleanup.
      vpncRunning = false;
      threadCount--;
    }
  }

  /**
   * Drops receivers and any backend left from an earlier instance, then creates the wake lock, the
   * alarm manager and the alarm PendingIntent (immutable on API 23+) that scheduleAlarm needs.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    appContext = getApplicationContext();
    startCount = 0;
    try {
      unregisterReceiver(connectivityReceiver);
    } catch (Exception ignore) { // prevent error, if not yet registered
    }
    try {
      unregisterReceiver(alarmReceiver);
    } catch (Exception ignore) { // prevent error, if not yet registered
    }

    stopAll();

    PowerManager pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "vpncilla:VpnCillaWakelock");
    alarmManager = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
    alarmIntent = PendingIntent.getBroadcast(appContext, 0, new Intent(alarmAction), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    VpnLog.logInfo("onCreate()\n");
  }

  /**
   * Unregisters both receivers, cancels the alarm and runs stopVpn only when a session or backend
   * is still active.
   */
  @Override
  public void onDestroy() {
    try {
      unregisterReceiver(connectivityReceiver);
    } catch (Exception ignore) { // prevent error, if not yet registered
    }
    try {
      unregisterReceiver(alarmReceiver);
    } catch (Exception ignore) { // prevent error, if not yet registered
    }

    scheduleAlarm(0);

    if (sessionActive || vpncRunning)
      stopVpn();
    VpnLog.logInfo("onDestroy()\n");
    super.onDestroy();
  }

  /**
   * A repeated start with an active session only marks it not idle. A fresh start goes to the
   * foreground and broadcasts reason 3, then loads the session from the intent extras or from the
   * stored preference name. It tries to decrypt the passwords, checks the settings and, when
   * valid, registers the connectivity receiver and a keepalive thread and returns START_STICKY;
   * invalid settings are reported and the service stops with START_NOT_STICKY.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    startCount++;
    VpnLog.logInfo("onStartCommand()\n");

    if (sessionActive || vpncRunning) {
      VpnLog.logInfo("service restarted");
      idle = false;
      return START_STICKY;
    } else {/* fully restarted */
      sessionActive = true;
      Bundle param = null;

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        startForegroundNotice();

      // Start Android service monitor
      updateNotification(getString(R.string.notify_vpncilla_disconnected), R.drawable.ic_key_error, false);
      sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 3));

      String traceMessage = "";

      // A null intent or a redelivered one means a system restart, so the previously stored
      // session is used.
      if (intent == null || (flags & START_FLAG_REDELIVERY) != 0 ) {
        traceMessage = getTimestamp() + "Restart VPN session because most likely killed by Android...\n\n";
        appendLog(traceMessage);
      } else {
        // regular startup or restart after STOP by user?
        param = intent.getExtras();
        if (param == null || param.isEmpty()) {
          traceMessage = "Warning: no session data defined, using previous session";
          appendLog(traceMessage);
        }
      }

      SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
      filesDirPath = appContext.getFilesDir().getPath() + "/";

      if (param == null || param.isEmpty()) {
        prefName = defaultPrefs.getString("PrefName", "");
        activeId = defaultPrefs.getLong("ActiveId", 0);
      } else {
        userPassword = param.getString("XAuthPassword");
        groupPassword = param.getString("IPSecSecret");
        prefName = param.getString("PrefName");
        activeId = param.getLong("ActiveId");
        // The chosen session is stored in the default preferences so that a later start without
        // extras can find it.
        defaultPrefs.edit().putString("PrefName", prefName).putLong("ActiveId", activeId).apply();
      }

      prefs = appContext.getSharedPreferences(prefName, MODE_PRIVATE);

      // Passwords missing from the extras are read from the session preferences.
      if (groupPassword == null)
        groupPassword = prefs.getString("IPSecSecret", "");
      if (userPassword == null)
        userPassword = prefs.getString("XAuthPassword", "");

      // Each password goes through CryptoUtil.decrypt; if that fails, the stored value is used as
      // plaintext.
      try { groupPassword = CryptoUtil.decrypt(Hello(), groupPassword);} catch (Exception e) { /* decrypt not possible ==> plaintext */ VpnLog.logWarn("plain group password"); }
      try { userPassword = CryptoUtil.decrypt(Hello(), userPassword);} catch (Exception e) { /* decrypt not possible ==> plaintext */ VpnLog.logWarn("plain user password"); }

      gateway = prefs.getString("IPSecGateway", "").trim();

      groupId = prefs.getString("IPSecId", "");
      username = prefs.getString("XAuthUsername", "");

      extraFlags = prefs.getString("OptionalVpncFlags", "").trim();

      debugLog = prefs.getBoolean("DebugVpncScript", false);
      notifyEnabled = prefs.getBoolean("NotifyFlag", true);
      forceRekeyReconnect = prefs.getBoolean("ForceRekeyReconnect", true);
      // A blank dead-peer value also falls back to 30.
      deadPeerDetection = prefs.getString("DeadPeerDetection", "30").trim();
      if (deadPeerDetection.isEmpty())
        deadPeerDetection = "30";

      manualRoutes = prefs.getString("ManualRoutes", "").trim();
      manualDns = prefs.getString("ManualDns", "").trim();

      manualMtu = prefs.getString("ManualMtu", "");

      forceDefaultRoute = prefs.getString("ForceDefaultRoute", "svr");
      nattMode = prefs.getString("NattMode", "natt");

      useLegacyVpnc = prefs.getBoolean("UseLegacyVpnc", false);
      alternateNetmaskLen = prefs.getBoolean("AlternateInterfaceNetmaskLen", false);


      // Lower-cased here to match the lower-cased SSID in isVpnAllowed.
      wifiBlacklist =  prefs.getString("WifiBlacklist", "").toLowerCase(Locale.getDefault());
      wifiWhitelist =  prefs.getString("WifiWhitelist", "").toLowerCase(Locale.getDefault());
      allowMobile = prefs.getBoolean("AllowMobile", true);


      int error = 0;
      // A space in the gateway is checked before any missing gateway, username or group id.
      if (gateway.contains(" ")) {
        error = R.string.error_vpn_parameter_contains_space;
      } else if ( gateway.isEmpty() || username.isEmpty() || groupId.isEmpty()) {
        error = R.string.error_missing_connection_setting;
      } else {

        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() == null) // simulate network failure upon connecting
          sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 4));

        try { unregisterReceiver(connectivityReceiver); } catch (Exception ignore) {}
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering normally delivers the current
        // state at once, and onConnectivityChange then starts the first session.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Wakes every 30 min, logs only in debug mode, and ends when stopVpn interrupts its sleep.
        keepaliveThread = new Thread() {
          @Override
          public void run() {
            try {
              while (!currentThread().isInterrupted()) {
                sleep(1000 * 60 * 30); /* half an hour */
                if (debugLog)
                  appendLog(getTimestamp() + "keepalive thread...\n");
              }
            } catch (InterruptedException ignore) { /* end thread */ }
          }
        };
        keepaliveThread.start();

        return START_STICKY;
      }
      // Reached only when the settings check found an error.
      reportError(getString(error));
    }
    stopVpn();
    return START_NOT_STICKY;
  }

  /**
   * Kills the backend, logs the message, broadcasts reason 2 with the text and marks the service
   * idle, so the killed backend's exit code is not reported a second time.
   */
  public void reportError(String message) {
    reportErrorAndStop(message, false);
  }

  public void reportErrorAndStop(String message, boolean reconnectRequired) {
    killVpnc();
    appendLog(message + "\n");
    sendBroadcast(new Intent("com.gmail.mjm4456.vpncilla.VPNC_CONNECTIVITY_CHANGE").putExtra("reason", 2).putExtra("text",message));
    idle = true;
  }
}
