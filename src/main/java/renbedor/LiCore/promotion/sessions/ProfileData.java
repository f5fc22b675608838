/*
 * Writes each field of LiCoreManager.userProfileData to the user-profile prefs under its
 * LiFieldProfileData name. These are the same keys and types that
 * LiCoreManager.LoadUserProfileLocaly reads back, so a change on either side must be matched on
 * the other.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;

/** Saves the user's profile in the user-profile prefs, a key per field; LiCoreManager.LoadUserProfileLocaly reads it back. */
public class ProfileData {
    public static void updateProfile() {
        // Before LiManager.initialize both the profile and the prefs wrapper are null, so this
        // throws NullPointerException.
        ProfileDataData profile = LiCoreManager.userProfileData;
        String prefs = LiRequestConst.getUserProfilePrefs();
        LiCoreManager.sharedPrefrences.putFloatValueToSharedPref(LiFieldProfileData.ProfileDataUseCount.toString(), profile.ProfileDataUseCount, prefs);
        LiCoreManager.sharedPrefrences.putLongValueToSharedPref(LiFieldProfileData.ProfileDataUseTotal.toString(), profile.ProfileDataUseTotal, prefs);
        LiCoreManager.sharedPrefrences.putLongValueToSharedPref(LiFieldProfileData.ProfileDataUseMax.toString(), profile.ProfileDataUseMax, prefs);
        LiCoreManager.sharedPrefrences.putFloatValueToSharedPref(LiFieldProfileData.ProfileDataUseAvg.toString(), profile.ProfileDataUseAvg, prefs);
        // The game results are stored as JSON text. An empty object is stored as {}, which
        // LoadUserProfileLocaly parses back into an empty object.
        LiCoreManager.sharedPrefrences.putStringValueToSharedPref(LiFieldProfileData.ProfileDataJson.toString(), profile.ProfileDataJson.toString(), prefs);
    }
}
