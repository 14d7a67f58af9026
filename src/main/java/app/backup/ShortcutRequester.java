/*
 * Asks, through the given ShortcutManager, for a shortcut to be pinned, and returns the boolean
 * that requestPinShortcut reports.
 */
package app.backup;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

public final class ShortcutRequester {
    public static boolean requestPinShortcut(ShortcutManager manager,
                                             ShortcutInfo info, IntentSender callback) {
        return manager.requestPinShortcut(info, callback);
    }
}
