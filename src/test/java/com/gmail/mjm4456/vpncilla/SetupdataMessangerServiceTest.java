/*
 * Binds to the profile-export service over a Messenger, as a client app would, and checks the
 * reply. prefNames holds the names from mytab, and prefData holds each profile's
 * shared-preferences XML at the same index. Both the service in this package and the one in the
 * trial package are asked, first with no data, then with one profile, then with a large one.
 */
package com.gmail.mjm4456.vpncilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class SetupdataMessangerServiceTest extends HostTest {
	/** Binds as a client does, sends message 3 and returns the reply's data. */
	private Bundle ask(Class<? extends Service> serviceClass) throws Exception {
		// A one-element array lets the handler lambda pass the reply back to the enclosing method.
		Bundle[] reply = new Bundle[1];
		// onBind is called directly with the SETUPDATA action and its binder is wrapped in a
		// Messenger, with no ServiceConnection involved.
		Messenger service = new Messenger(Robolectric.buildService(serviceClass).create().get()
				.onBind(new Intent("com.gmail.mjm4456.vpncilla.SETUPDATA")));
		// Message code 3 is the request under test; the reply arrives at replyTo on the main
		// looper.
		Message message = Message.obtain(null, 3);
		message.replyTo = new Messenger(new Handler(Looper.getMainLooper(), m -> {
			reply[0] = m.getData();
			return true;
		}));
		service.send(message);
		// Delivers the queued messages so reply[0] is set before the return. It stays null if the
		// service sends no reply.
		shadowOf(Looper.getMainLooper()).idle();
		return reply[0];
	}

	@Test
	public void handsStoredProfilesToClient() throws Exception {
		// With no profiles stored, both lists come back present but empty.
		Bundle empty = ask(SetupdataMessangerService.class);
		assertEquals(Collections.emptyList(), empty.getStringArrayList("prefNames"));
		assertEquals(Collections.emptyList(), empty.getStringArrayList("prefData"));

		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase("mydb.db", 0, null);
		db.execSQL("CREATE TABLE mytab (_id INTEGER PRIMARY KEY, NAME TEXT)");
		// The row gets _id 1, which pairs it with the Conn-1 preferences below.
		db.execSQL("INSERT INTO mytab (NAME) VALUES ('Office')");
		app.getSharedPreferences("Conn-1", 0).edit().putString("IPSecGateway", "vpn.office.example").commit();
		Bundle data = ask(SetupdataMessangerService.class);
		assertEquals(Collections.singletonList("Office"), data.getStringArrayList("prefNames"));
		ArrayList<String> prefData = data.getStringArrayList("prefData");
		assertTrue(prefData.get(0).contains("<string name=\"IPSecGateway\">vpn.office.example</string>"));

		// A profile file longer than one read buffer comes whole, from both services' versions.
		app.getSharedPreferences("Conn-1", 0).edit().putString("ManualRoutes", "10.0.0.0/8 ".repeat(500)).commit();
		for (Class<? extends Service> serviceClass : Arrays.asList(SetupdataMessangerService.class,
				com.gmail.mjm4456.vpncillatrial.SetupdataMessangerService.class))
			assertTrue(ask(serviceClass).getStringArrayList("prefData").get(0).trim().endsWith("</map>"));
	}
}
