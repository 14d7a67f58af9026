/*
 * Checks two helpers on their own under Robolectric: the pipe-separated parsing and formatting of
 * Profile, and pinning a launcher shortcut through ShortcutManager.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.backup.ShortcutRequester;
import app.backup.ShortcutSupport;
import app.profile.Profile;

/** The classes that a library's caller uses. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
	@Test
	public void profileParsesAndFormats() {
		// The sixth field is split at its first colon. The part before the colon stays in the
		// profile, 'a:b' becomes payload, and toString leaves the payload out.
		Profile profile = Profile.parse("2|7|Office|vpn.example|s3cret|1700000000000:a:b");
		assertEquals(7, profile.order);
		assertEquals("vpn.example", profile.address);
		assertEquals("a:b", profile.payload);
		assertEquals("2|7|Office|vpn.example|s3cret|1700000000000", profile.toString());
		// A string with only four pipe-separated fields is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Profile.parse("2|7|Office|vpn.example:x"));
	}

	@Test
	public void pinShortcut() {
		Application app = RuntimeEnvironment.getApplication();
		ShortcutManager manager = app.getSystemService(ShortcutManager.class);
		// The shadow manager reports pin support only after this call, which is what lets the
		// support check return true.
		shadowOf(manager).setIsRequestPinShortcutSupported(true);
		assertTrue(ShortcutSupport.isPinShortcutSupported(manager));
		ShortcutInfo info = new ShortcutInfo.Builder(app, "office").setShortLabel("Office")
				.setIntent(new android.content.Intent(android.content.Intent.ACTION_MAIN)).build();
		// The third argument is null here, yet the request succeeds and the shadow then lists the
		// shortcut as pinned.
		assertTrue(ShortcutRequester.requestPinShortcut(manager, info, null));
		assertEquals("office", manager.getPinnedShortcuts().get(0).getId());
	}
}
