/*
 * Drives save and restore end to end under Robolectric. It opens BackupActivity from VpncList's
 * menu, answers the document picker with a chosen Uri, types a password into the dialog, and
 * checks the toast, the written file and the restored database and preferences. Each test first
 * seeds two rows in mydb.db along with their Conn-1 and Conn-2 preferences. The helpers reopen the
 * database by name each time instead of keeping it open.
 */
package com.gmail.mjm4456.vpncilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import app.backup.BackupActivity;
import app.backup.CryptoUtil;

/** Save and restore: VpncList's menu -> BackupActivity -> the system's document picker -> SettingsTransfer. */
public class BackupTest extends HostTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The save target in the cache folder. picked starts as its file Uri, and the restore test
	 * swaps it for a content Uri.
	 */
	private final File file = new File(app.getCacheDir(), "VpnCilla.sav");
	private Uri picked = Uri.fromFile(file);

	private void addProfiles() {
		SQLiteDatabase db = app.openOrCreateDatabase("mydb.db", 0, null);
		// Plain CREATE TABLE, with no IF NOT EXISTS, so it must run before VpncList creates the
		// table. Rows get _id 1 and 2 in insert order, matching Conn-1 and Conn-2.
		db.execSQL("CREATE TABLE mytab (_id INTEGER PRIMARY KEY, NAME TEXT)");
		db.execSQL("INSERT INTO mytab (NAME) VALUES ('Office'), ('Home')");
		db.close();
		// commit writes the preference file synchronously, so both files are on disk before the
		// save collects them.
		app.getSharedPreferences("Conn-1", 0).edit().putString("IPSecGateway", "vpn.office.example").commit();
		app.getSharedPreferences("Conn-2", 0).edit().putString("IPSecGateway", "vpn.home.example").commit();
	}

	/** Presses Save (button 1) or Restore (button 2), picks the file and types the password. */
	private void transfer(int button, String password) {
		VpncList list = Robolectric.buildActivity(VpncList.class).setup().get();
		// Menu item 3 of VpncList opens BackupActivity.
		list.onOptionsItemSelected(new RoboMenuItem(3));
		BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((ViewGroup) contentChild(backup, 0)).getChildAt(button).performClick();
		// Answers the picker's request as if the user had chosen picked.
		shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted main-thread work, so the toast and any follow-up start exist before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String profiles() {
		SQLiteDatabase db = app.openOrCreateDatabase("mydb.db", 0, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS mytab (_id INTEGER PRIMARY KEY, NAME TEXT)");
		// For the seeded rows this gives '1=Office,2=Home', and null for an empty table. The
		// CREATE IF NOT EXISTS above keeps the query from failing after the database is deleted.
		Cursor c = db.rawQuery("SELECT group_concat(_id || '=' || NAME) FROM mytab", null);
		c.moveToFirst();
		String names = c.getString(0);
		db.close();
		return names;
	}

	@Test
	public void saveWritesEncryptedProfiles() throws Exception {
		addProfiles();
		transfer(1, "weak");
		// With password 'weak' the save still succeeds, but the toast adds a warning. Afterwards
		// the flow returns to VpncList.
		assertEquals("VpnCilla settings saved. Warning: you used a weak password.", ShadowToast.getTextOfLatestToast());
		assertEquals(VpncList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		byte[] saved = Files.readAllBytes(file.toPath());
		// The first two bytes are not 'PK', the zip signature, which shows the file is not a bare
		// zip.
		assertFalse(new String(saved, 0, 2).equals("PK"));
		// Decrypting with VpncService.Hello() plus the password yields a zip that holds both
		// preference files and the database.
		byte[] zip = CryptoUtil.createCipher(VpncService.Hello() + "weak", false).doFinal(saved);
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		StringBuilder names = new StringBuilder();
		for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; )
			names.append(e.getName()).append(' ');
		assertTrue(names.toString(), names.toString().contains("Conn-1.xml") && names.toString().contains("Conn-2.xml")
				&& names.toString().contains("mydb.db"));
	}

	@Test
	public void restoreBringsBackProfiles() throws Exception {
		addProfiles();
		transfer(1, "Str0ngPassw0rd");
		// Removing the database and both preference files makes profiles() return null, so
		// restored content cannot be mistaken for leftovers.
		app.deleteDatabase("mydb.db");
		app.deleteSharedPreferences("Conn-1");
		app.deleteSharedPreferences("Conn-2");
		assertEquals(null, profiles());

		// The picker hands a provider's document, whose stream tells nothing of its length.
		picked = Uri.parse("content://documents/VpnCilla.sav");
		shadowOf(app.getContentResolver()).registerInputStream(picked, new FilterInputStream(new FileInputStream(file)) {
			// available() returning 0 gives no size hint, so the restore must read the stream
			// until it ends.
			@Override
			public int available() {
				return 0;
			}
		});
		transfer(2, "Str0ngPassw0rd");
		assertEquals("Settings successfully imported.", ShadowToast.getTextOfLatestToast());
		assertEquals("1=Office,2=Home", profiles());
		File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs/Conn-2.xml");
		assertTrue(new String(Files.readAllBytes(prefs.toPath())).contains("vpn.home.example"));
	}

	@Test
	public void emptyAndWrongPasswordsAreRefused() throws Exception {
		addProfiles();
		// An empty password is refused before anything is written. file.length() is 0 whether the
		// file is empty or absent.
		transfer(1, "");
		assertEquals("Error: an empty password is not allowed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, file.length());

		transfer(1, "Str0ngPassw0rd");
		// A wrong password fails the restore and leaves the existing rows as they were.
		transfer(2, "wrong");
		assertEquals("Error in importing settings (wrong password?).", ShadowToast.getTextOfLatestToast());
		assertEquals("1=Office,2=Home", profiles());
	}
}
