/*
 * Runs the whole connect path against the stub vpnc in stubs/ and its gateway. It seeds a profile
 * row and its Conn-1 preferences, taps the list item, types passwords into PasswordBox, then
 * builds and starts the requested service with Robolectric. Progress is read from VpncService's
 * static flags, from logBuffer and from VpncList's status line. await polls these because vpnc
 * runs as a real child process and reports from other threads. The network and its capabilities
 * are faked through the shadow ConnectivityManager and announced by CONNECTIVITY_ACTION. After
 * each test, stopAll and a wait for vpncRunning to clear keep one test's vpnc from reaching the
 * next.
 */
package com.gmail.mjm4456.vpncilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.gmail.mjm4456.vpncillatrial.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Connect and disconnect: VpncList -> PasswordBox -> VpncService -> vpnc (stubs/libvpnc.so and its gateway). */
public class ConnectTest extends HostTest {
	private Application app;
	private ConnectivityManager cm;
	private VpncList list;
	private ServiceController<VpncService> service;

	@Before
	public void network() {
		app = RuntimeEnvironment.getApplication();
		cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		setNetwork(ConnectivityManager.TYPE_MOBILE, null);
		// A null prepare result means consent is already held, so VpncList goes straight to
		// PasswordBox.
		ShadowVpnService.setPrepareResult(null);
		// logBuffer is static and outlives each test, so it is emptied before each one.
		VpncService.logBuffer.setLength(0);
	}

	/** The host's active network, as the system reports it; the app is told by CONNECTIVITY_ACTION. */
	private void setNetwork(int type, String ssid) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		// For Wi-Fi the SSID is passed in quotes, such as "Home"; for mobile data it is null.
		shadowOf(info).setExtraInfo(ssid);
		// Sets the NetworkInfo's type-name field directly to WIFI or MOBILE, following type.
		ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		shadowOf(cm).setActiveNetworkInfo(info);
		// Every new network starts with plain internet access; the captive-portal test replaces it
		// afterwards.
		setCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
	}

	/** What the system knows of the active network: internet access, or a captive portal in the way. */
	private void setCapability(int capability) {
		NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
		shadowOf(caps).addCapability(capability);
		// The capabilities attach to whatever network cm reports as active at this moment, which
		// is why setNetwork sets the network first.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
	}

	private SharedPreferences.Editor profile(String gateway) {
		SQLiteDatabase db = app.openOrCreateDatabase("mydb.db", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS mytab (_id INTEGER PRIMARY KEY, NAME TEXT)");
		// INSERT OR REPLACE with a fixed _id of 1 keeps the profile at Conn-1 however often a test
		// calls this.
		db.execSQL("INSERT OR REPLACE INTO mytab (_id, NAME) VALUES (1, 'Office')");
		// clear() drops settings left from an earlier case. The caller may chain more settings and
		// must commit.
		return app.getSharedPreferences("Conn-1", 0).edit().clear().putString("IPSecGateway", gateway)
				.putString("IPSecId", "testgroup").putString("XAuthUsername", "alice");
	}

	/** Taps the profile, types the passwords into PasswordBox and connects, as a user does. */
	private void connect(String secret, String password) {
		// Starts the service with flags 0 and start id 1. The broadcast that follows lets the
		// service see the current network.
		service = Robolectric.buildService(VpncService.class, tapConnect(secret, password)).create().startCommand(0, 1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** The taps and typing of connect(); returns the start that PasswordBox asks of the system. */
	private Intent tapConnect(String secret, String password) {
		list = Robolectric.buildActivity(VpncList.class).setup().get();
		// Position 0 is the only row, Office, and the tap runs VpncList.connect.
		shadowOf((ListView) contentChild(list, 1)).performItemClick(0);
		PasswordBox box = Robolectric.buildActivity(PasswordBox.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((EditText) box.findViewById(R.id.IPSecSecret)).setText(secret);
		((EditText) box.findViewById(R.id.XAuthPassword)).setText(password);
		box.findViewById(R.id.ConnectButton).performClick();
		// Returns the intent PasswordBox passed to startService, so the built service receives the
		// extras a real start would carry.
		return shadowOf(app).getNextStartedService();
	}

	private TextView status() {
		return (TextView) contentChild(list, 0);
	}

	private static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about 10 seconds, idling the main looper between checks
		// so broadcasts reach VpncList. A final idle and check give the result, which is false on
		// timeout.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return condition.getAsBoolean();
	}

	private static boolean vpncAlive() {
		// Looks for a child of the test JVM whose command line names libvpnc.so. An unknown
		// command line counts as no match.
		return ProcessHandle.current().children().anyMatch(p -> p.info().commandLine().orElse("").contains("libvpnc.so"));
	}

	@After
	public void disconnect() throws InterruptedException {
		// Runs after every test. profileSettingsOverrideGatewaySettings also calls it midway to
		// end its first session.
		VpncService.stopAll();
		await(() -> !VpncService.vpncRunning);
		// The field is null when a test has already destroyed the service.
		if (service != null)
			service.destroy();
	}

	@Test
	public void connectBringsTunnelUpWithGatewaySettings() throws Exception {
		profile("127.0.0.1").commit();
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.tunnelUp));
		assertEquals("VPN connected", status().getText().toString());
		assertEquals("VpnCilla VPN started", shadowOf(shadowOf(service.get()).getLastForegroundNotification())
				.getContentTitle().toString());
		// The test profile sets none of the values in this line.
		assertTrue(VpncService.logBuffer.toString(), VpncService.logBuffer.toString().contains(
				"using tunIP=10.8.0.5/24, MTU=1356, Route(s)=10.10.0.0/16 10.8.0.0/24, DNS=10.8.0.1, Search=corp.example"));

		// Connecting again while connected keeps the running session.
		service.withIntent(tapConnect("groupsecret", "alicepass")).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(VpncService.sessionActive);
		assertEquals("VPN connected", status().getText().toString());
	}

	@Test
	public void profileSettingsOverrideGatewaySettings() throws Exception {
		profile("127.0.0.1").putString("ManualRoutes", "0.0.0.0/0 192.168.0.0/16").putString("ManualDns", "10.1.1.1 10.1.1.2")
				.putString("ManualMtu", "1400").putString("ForceDefaultRoute", "local").commit();
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.tunnelUp));
		assertTrue(VpncService.logBuffer.toString().contains("MTU=1400, Route(s)=192.168.0.0/16, DNS=10.1.1.1 10.1.1.2,"));
		disconnect();

		VpncService.logBuffer.setLength(0);
		profile("127.0.0.1").putString("ForceDefaultRoute", "tun").commit();
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.tunnelUp));
		assertTrue(VpncService.logBuffer.toString().contains("Route(s)=10.10.0.0/16 10.8.0.0/24 0.0.0.0/0,"));
	}

	@Test
	public void disconnectEndsVpnc() throws Exception {
		profile("127.0.0.1").commit();
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.tunnelUp));
		assertTrue(vpncAlive());

		// Menu item 4 is Disconnect, which calls stopAll and then stopService.
		list.onOptionsItemSelected(new RoboMenuItem(4));
		assertNotNull(shadowOf(app).getNextStoppedService());
		// Destroying the service here and nulling the field keeps the @After method from
		// destroying it a second time.
		service.destroy();
		service = null;
		assertTrue(await(() -> !vpncAlive() && !VpncService.vpncRunning));
		assertEquals("VPN stopped", status().getText().toString());
		// killVpnc sends SIGTERM and SIGINT back to back; whichever vpnc handles first ends it.
		assertTrue(VpncService.logBuffer.toString().matches("(?s).*\nterminated by signal: (15|2)\n.*"));
	}

	@Test
	public void settingErrorsStopTheService() throws Exception {
		// An empty gateway and one containing a space are both refused. startsWith allows more
		// text after the message.
		String[][] cases = {{"", "Error: a connection setting is missing"}, {"127.0.0.1 x", "Error: the gateway contains a space."}};
		for (String[] c : cases) {
			profile(c[0]).commit();
			connect("groupsecret", "alicepass");
			assertTrue(await(() -> !VpncService.sessionActive));
			assertTrue(status().getText().toString().startsWith(c[1]));
		}
	}

	@Test
	public void gatewayErrorsAreReported() throws Exception {
		String[][] cases = {
				{"127.0.0.1", "wrong", "alicepass", "Error: group id or group password is wrong."},
				{"127.0.0.1", "groupsecret", "wrong", "Error: authentication failed, user id or password is wrong."},
				{"127.0.0.2", "groupsecret", "alicepass", "Error: no response from target 127.0.0.2."},
				{"no.such.host.invalid", "groupsecret", "alicepass", "Error: unknown host."}};
		for (String[] c : cases) {
			VpncService.logBuffer.setLength(0);
			profile(c[0]).commit();
			connect(c[1], c[2]);
			assertTrue(await(() -> !VpncService.vpncRunning && !VpncService.sessionActive));
			assertEquals(c[3], status().getText().toString());
			// Every failure ends reconnecting. The service is destroyed before the next case
			// reuses the field.
			assertTrue(VpncService.logBuffer.toString().contains("Reconnecting stopped"));
			service.destroy();
		}
	}

	@Test
	public void networkRulesDecideWhereTheVpnStarts() throws Exception {
		// Each case holds a whitelist, a blacklist and the current SSID, with mobile data
		// disallowed. Wi-Fi cafe is missing from whitelist office. Cafe matches blacklist 'cafe;
		// bar' despite the capital, so the match ignores case. null means mobile data.
		String[][] cases = {{"office", "", "\"cafe\""}, {"", "cafe; bar", "\"Cafe\""}, {"office, home", "", null}};
		for (String[] c : cases) {
			profile("127.0.0.1").putString("WifiWhitelist", c[0]).putString("WifiBlacklist", c[1]).putBoolean("AllowMobile", false).commit();
			if (c[2] == null)
				setNetwork(ConnectivityManager.TYPE_MOBILE, null);
			else
				setNetwork(ConnectivityManager.TYPE_WIFI, c[2]);
			connect("groupsecret", "alicepass");
			assertTrue(await(() -> status().getText().toString().equals("Waiting for a network")));
			assertFalse(VpncService.vpncRunning);
			service.destroy();
		}
		// At least one case logged the mobile-data refusal.
		assertTrue(VpncService.logBuffer.toString().contains("VPN via Mobile Data disabled"));

		// Home matches home in the last case's whitelist 'office, home' when case is ignored, so
		// the tunnel comes up.
		setNetwork(ConnectivityManager.TYPE_WIFI, "\"Home\"");
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.tunnelUp));
	}

	@Test
	public void networkChangeStartsNewSession() throws Exception {
		profile("127.0.0.1").commit();
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.tunnelUp));

		setNetwork(ConnectivityManager.TYPE_WIFI, "\"Home\"");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A switch to Wi-Fi while connected logs a failover and then a second session. split gives
		// 3 parts when the marker appears twice.
		assertTrue(await(() -> VpncService.logBuffer.toString().contains("initiate failover")));
		assertTrue(await(() -> VpncService.tunnelUp && VpncService.logBuffer.toString().split("VPN session 'Office' initiated").length == 3));
	}

	@Test
	public void captivePortalRetryStartsNewSessionOnceInternetIsBack() throws Exception {
		profile("127.0.0.2").commit();
		setCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
		connect("groupsecret", "alicepass");
		assertTrue(await(() -> VpncService.logBuffer.toString().contains("blocked by captive portal")));
		((Thread) ReflectionHelpers.getField(service.get(), "vpncThread")).join(10000);

		setCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		// The retry is an alarm on the service's alarmManager. Firing it by hand after internet
		// returns starts a second session, counted as two markers.
		ShadowAlarmManager alarms = shadowOf(service.get().alarmManager);
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		assertTrue(await(() -> VpncService.logBuffer.toString().split("VPN session 'Office' initiated").length == 3));
	}
}
