/*
 * Holds the initialize callback interface and a prefs-name lookup that returns LiRequestConst's
 * name, so both classes point at the same prefs file.
 */
package renbedor.LiCore.communication;

import renbedor.LiCore.LiErrorHandler;

public class LiObjRequest {
    /** Told how the SDK's start (LiManager.initialize) ended. */
    public interface LiCallbackInitialize {
        void onCompleteInitialize();

        void onFailure(LiErrorHandler error);
    }

    /** The same prefs as LiRequestConst.getPrefsName(): SessionEnd writes there what SessionStart reads. */
    public static String getPrefsName() {
        return LiRequestConst.getPrefsName();
    }
}
