/*
 * Opens SessionLog from VpncList's menu item 1. It checks that SessionLog shows logBuffer, picks
 * up text appended within two seconds of simulated time, and hands the text to a send chooser and
 * to the clipboard.
 */
package com.gmail.mjm4456.vpncilla;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.gmail.mjm4456.vpncillatrial.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

public class SessionLogTest extends HostTest {
	@Test
	public void logIsShownFollowedSentAndCopied() {
		// logBuffer is static, so it is emptied first; an empty buffer is shown as <empty>.
		VpncService.logBuffer.setLength(0);
		VpncList list = Robolectric.buildActivity(VpncList.class).setup().get();
		list.onOptionsItemSelected(new RoboMenuItem(1));
		SessionLog log = Robolectric.buildActivity(SessionLog.class, shadowOf(list).getNextStartedActivity()).setup().get();
		TextView text = log.findViewById(R.id.LogText);
		assertEquals("<empty>", text.getText().toString());

		VpncService.logBuffer.append("VPN session 'Office' initiated\n");
		// idleFor advances the main looper's clock by two seconds, running any delayed work posted
		// within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("VPN session 'Office' initiated\n", text.getText().toString());

		shadowOf(log).clickMenuItem(R.id.sendlog);
		Intent chooser = shadowOf(log).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual ACTION_SEND intent in its EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("VPN session 'Office' initiated\n", send.getStringExtra(Intent.EXTRA_TEXT));

		shadowOf(log).clickMenuItem(R.id.copylog);
		ClipboardManager clipboard = (ClipboardManager) log.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("VPN session 'Office' initiated\n", clipboard.getText().toString());
	}
}
