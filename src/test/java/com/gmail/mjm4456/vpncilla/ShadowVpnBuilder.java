/*
 * Robolectric shadow of VpnService.Builder that replaces the methods a plain JVM cannot run. Each
 * string-address method parses its text with InetAddress.getByName and forwards it to the
 * builder's InetAddress overload, so a bad address surfaces as UnknownHostException.
 */
package com.gmail.mjm4456.vpncilla;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host's VPN parts that Robolectric lacks: the tun device (establish() hands out the read end of
 * a pipe), the package check of addDisallowedApplication, made through the app's PackageManager, and
 * Android's parsing of numeric addresses, done by the JVM's InetAddress.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	/**
	 * The real builder being shadowed; the forwarded calls run its own InetAddress overloads.
	 */
	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
		return builder.addAddress(InetAddress.getByName(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
		return builder.addRoute(InetAddress.getByName(address), prefixLength);
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
		return builder.addDnsServer(InetAddress.getByName(address));
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		// Index 0 of createPipe is the read end, handed out as the tun descriptor.
		return ParcelFileDescriptor.createPipe()[0];
	}

	@Implementation
	protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
		// getApplicationInfo throws NameNotFoundException for an unknown package, and the
		// exception reaches the caller of addDisallowedApplication.
		RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
	}
}
