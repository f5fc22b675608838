/*
 * A plain holder of the usage figures and a JSON object of game results. dictionaryRepresentation
 * turns it into one JSON object, which LiCoreDBmanager stores as the profile row.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/** The user's usage profile: session count, total, longest and average use in seconds, and the game results. */
public class ProfileDataData {
    public enum LiFieldProfileData {
        ProfileDataUseCount, ProfileDataUseTotal, ProfileDataUseMax, ProfileDataUseAvg, ProfileDataJson,
        /**
         * These keys name entries inside ProfileDataJson, not fields of this class. The tests read
         * WinCount, FailedCount, GameName and Score there.
         */
        FailedCount, WinCount, GameName, Bonus, Score
    }

    public float ProfileDataUseCount = 0;
    public long ProfileDataUseTotal = 0;
    public long ProfileDataUseMax = 0;
    public float ProfileDataUseAvg = 0;
    public LiJSONObject ProfileDataJson = new LiJSONObject();

    public LiJSONObject dictionaryRepresentation() throws LiJSONException {
        // Keys go in by their enum names. LiJSONObject.put unwraps ProfileDataJson, so the results
        // appear as a nested JSON object rather than as a string.
        return new LiJSONObject().put(LiFieldProfileData.ProfileDataUseCount, ProfileDataUseCount)
                .put(LiFieldProfileData.ProfileDataUseTotal, ProfileDataUseTotal)
                .put(LiFieldProfileData.ProfileDataUseMax, ProfileDataUseMax)
                .put(LiFieldProfileData.ProfileDataUseAvg, ProfileDataUseAvg)
                .put(LiFieldProfileData.ProfileDataJson, ProfileDataJson);
    }
}
