/*
 * Static helpers that write a message to the Android log under one shared tag, at debug, error,
 * info or warning level.
 */
package app.backup;

import android.util.Log;

public class VpnLog {
    public static void logDebug(String data) {
        Log.d("VpnCilla", data);
    }

    public static void logError(String data) {
        Log.e("VpnCilla", data);
    }

    public static void logInfo(String data) {
        Log.i("VpnCilla", data);
    }

    public static void logWarn(String data) {
        Log.w("VpnCilla", data);
    }
}
