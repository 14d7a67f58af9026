/*
 * Reports whether pin shortcut requests are supported, as the given ShortcutManager says.
 */
package app.backup;

import android.content.pm.ShortcutManager;

public final class ShortcutSupport {
    public static boolean isPinShortcutSupported(ShortcutManager manager) {
        return manager.isRequestPinShortcutSupported();
    }
}
