/*
 * Robolectric tests for the profile list screen. The first test seeds table mytab in mydb.db,
 * starts whatever activity the package manager resolves as launcher, lays out its window at
 * 480x800, gathers visible texts depth-first and saves a PNG. The second test adds a profile
 * through the options-menu dialog, then checks both the stored row and the list adapter.
 */
package com.gmail.mjm4456.vpncilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

public class VpncListTest extends HostTest {
	/** Starts the launcher activity as Android would; prints its screen's texts and saves a screenshot. */
	@Test
	public void launcherListsProfiles() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = app.openOrCreateDatabase("mydb.db", 0, null);
		// The rows are seeded before buildActivity so that they already exist when setup runs the
		// activity's lifecycle.
		db.execSQL("CREATE TABLE mytab (_id INTEGER PRIMARY KEY, NAME TEXT)");
		db.execSQL("INSERT INTO mytab (NAME) VALUES ('Office'), ('Home')");
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first launcher match and throws if the package declares none.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(cls, main).setup().get();

		View root = activity.getWindow().getDecorView();
		// The decor view has no size until it is measured and laid out, so the bitmap would stay
		// blank without these two calls.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collectTexts(root, texts);
		System.out.println("Screen of " + cls.getName() + ":\n" + texts);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and opening the stream throws if target
		// does not exist.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(VpncList.class, cls);
		// The status text and both names must come out consecutively and in insert order.
		assertTrue(texts.toString().contains("VPN stopped\nOffice\nHome\n"));
	}

	private static void collectTexts(View view, StringBuilder texts) {
		// Hidden text views are skipped, and parents are visited before their children.
		if (view instanceof TextView && view.isShown())
			texts.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}

	@Test
	public void addProfile() {
		VpncList activity = Robolectric.buildActivity(VpncList.class).setup().get();
		// Item id 2 is expected to open the add-profile dialog.
		activity.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("Work VPN");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the main-looper work that the click posted before anything is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		SQLiteDatabase db = activity.openOrCreateDatabase("mydb.db", 0, null);
		android.database.Cursor c = db.rawQuery("SELECT _id, NAME FROM mytab", null);
		assertTrue(c.moveToFirst());
		assertEquals("Work VPN", c.getString(1));
		android.widget.ListView list = (android.widget.ListView) contentChild(activity, 1);
		assertEquals("Work VPN", list.getAdapter().getItem(0));
	}
}
