/*
 * Process-wide SDK state kept in static fields. LiManager.initialize sets the prefs wrapper and
 * the database helper. LoadUserProfileLocaly rebuilds userProfileData from the user-profile prefs,
 * so it must run after sharedPrefrences is set. GetSignature hashes the exact text of a JSON
 * object. Since all of this is static, it lasts as long as the process and every caller sees the
 * same values.
 */
package renbedor.LiCore;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.ProfileDataData;
import renbedor.LiCore.promotion.sessions.ProfileDataData.LiFieldProfileData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/** The SDK's shared state, set up by LiManager.initialize. */
public class LiCoreManager {
    /**
     * Replaced by a new object on each LoadUserProfileLocaly. ProfileData.updateProfile and
     * LiCoreDBmanager.updateProfile read it from here.
     */
    public static ProfileDataData userProfileData;
    public static LiSharedPrefrences sharedPrefrences;
    public static LiCoreDBmanager datasourceReader;
    /**
     * Only LiManager.initialize sets this to true. Nothing in this class sets it back to false.
     */
    public static boolean isInitialized = false;
    public static boolean didregister = false;

    /** Reads back the profile that ProfileData.updateProfile saved; a fresh profile when none was. */
    public static void LoadUserProfileLocaly() {
        String prefs = LiRequestConst.getUserProfilePrefs();
        userProfileData = new ProfileDataData();
        // Absent keys read as 0, so a fresh install gets a profile whose count, total, longest and
        // average are all zero.
        userProfileData.ProfileDataUseCount = sharedPrefrences.getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataUseCount.toString(), prefs);
        userProfileData.ProfileDataUseTotal = sharedPrefrences.getLongValueFromSharedPref(LiFieldProfileData.ProfileDataUseTotal.toString(), prefs);
        userProfileData.ProfileDataUseMax = sharedPrefrences.getLongValueFromSharedPref(LiFieldProfileData.ProfileDataUseMax.toString(), prefs);
        userProfileData.ProfileDataUseAvg = sharedPrefrences.getFloatValueFromSharedPref(LiFieldProfileData.ProfileDataUseAvg.toString(), prefs);
        String json = sharedPrefrences.getStringValueFromSharedPref(LiFieldProfileData.ProfileDataJson.toString(), prefs);
        try {
            // An absent JSON keeps the new empty object. Unreadable JSON is logged and also leaves
            // the object empty, so the stored game results are dropped from memory and the start
            // does not fail.
            if (!json.isEmpty()) userProfileData.ProfileDataJson = new LiJSONObject(json);
        } catch (LiJSONException e) {
            LiLogger.LogError(LiCoreManager.class.getSimpleName(), "failed reading the saved profile JSON " + e.getMessage());
        }
    }

    /** The SHA-256 of the JSON text, in hex. */
    public static String GetSignature(LiJSONObject json) throws LiErrorHandler {
        try {
            StringBuilder hex = new StringBuilder();
            // The hash covers the UTF-8 bytes of exactly the text that toString gives, so any
            // change to that text changes the signature.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(json.toString().getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception must still be handled, and it reaches callers as
            // SIGNATURE_FAILED.
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SIGNATURE_FAILED, e.getMessage());
        }
    }
}
