/*
 * Fixed names returned as strings: two prefs files, one for session state and one for the user
 * profile, and the keys for session end, udid and pause sums. The tests read these same literals
 * directly.
 */
package renbedor.LiCore.communication;

/** Names of the SDK's prefs files and of the keys it keeps there. */
public class LiRequestConst {
    public static String getPrefsName() {
        return "LiCorePrefs";
    }

    public static String getUserProfilePrefs() {
        return "LiCoreUserProfile";
    }

    public static String getSpSessionEnd() {
        return "SessionEnd";
    }

    public static String getSpSessionUdid() {
        return "SessionUdid";
    }

    public static String getSpSessionPauseSum() {
        return "SessionPauseSum";
    }

    public static String getSpGamePauseSum() {
        return "GamePauseSum";
    }
}
