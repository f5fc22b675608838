/*
 * Passes each message, with the caller's tag, to android.util.Log at info, warning or error level.
 * It keeps no state.
 */
package renbedor.LiCore;

import android.util.Log;

/** The SDK's log, onto android.util.Log. */
public class LiLogger {
    public static void LogInfo(String tag, String message) {
        Log.i(tag, message);
    }

    public static void LogWarning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void LogError(String tag, String message) {
        Log.e(tag, message);
    }
}
