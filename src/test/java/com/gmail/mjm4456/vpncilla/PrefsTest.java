/*
 * Checks the profile editor reached by long-pressing a VpncList row, and the key-based string
 * encryption of CryptoUtil. The first test seeds a row through the list's own database and edits
 * the group secret preference by calling its dialog callbacks directly. It then compares what
 * lands in Conn-1 with a decryption keyed by VpncService.Hello().
 */
package com.gmail.mjm4456.vpncilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.text.method.PasswordTransformationMethod;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.backup.CryptoUtil;

public class PrefsTest extends HostTest {
	/** Long-press on a profile opens Prefs; a typed group secret is stored encrypted and shown masked. */
	@Test
	public void passwordsAreStoredEncrypted() throws Exception {
		VpncList list = Robolectric.buildActivity(VpncList.class).setup().get();
		// The first VpncList build creates mytab, so this insert works; the second build then
		// loads the new row on resume.
		SQLiteDatabase db = list.openOrCreateDatabase("mydb.db", 0, null);
		db.execSQL("INSERT INTO mytab (NAME) VALUES ('Office')");
		list = Robolectric.buildActivity(VpncList.class).setup().get();
		ListView listView = (ListView) contentChild(list, 1);
		// Calls the listener directly with position 0 and no view, because the listener reads only
		// the position.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
		Prefs prefs = Robolectric.buildActivity(Prefs.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("VPN profile: Office", prefs.getTitle().toString());

		EncryptedEditTextPreference secret = (EncryptedEditTextPreference) prefs.findPreference("IPSecSecret");
		secret.getEditText().setText("groupsecret");
		// Plays the OK press and then the dismissal, the callbacks a real dialog would deliver
		// before the text is saved.
		secret.onClick(null, DialogInterface.BUTTON_POSITIVE);
		secret.onDismiss(null);

		String stored = list.getSharedPreferences("Conn-1", 0).getString("IPSecSecret", "");
		assertNotEquals("groupsecret", stored);
		assertEquals("groupsecret", CryptoUtil.decrypt(VpncService.Hello(), stored));
		assertTrue(secret.getEditText().getTransformationMethod() instanceof PasswordTransformationMethod);

		// Menu item 1 of Prefs opens the help dialog.
		prefs.onOptionsItemSelected(new RoboMenuItem(1));
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("VpnCilla - Help & FAQ", shadowOf(help).getTitle().toString());
	}

	@Test
	public void cryptoUtilNeedsTheSameKey() throws Exception {
		String hex = CryptoUtil.encrypt("key one", "password");
		assertEquals("password", CryptoUtil.decrypt("key one", hex));
		try {
			// The test passes only when decrypt throws for the other key. Any returned string,
			// equal or not, ends in a failure, either from this assertion or from fail().
			assertNotEquals("password", CryptoUtil.decrypt("key two", hex));
		} catch (Exception expected) {
			return;
		}
		fail();
	}
}
