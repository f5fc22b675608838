/*
 * Builds one JSON object per record and stores its text through the database helper in
 * LiCoreManager, under the kind SESSION or GAME. Both overloads need LiManager.initialize to have
 * set that helper first.
 */
package renbedor.LiCore;

import renbedor.LiCore.promotion.sessions.LiSessionManager.LiGameResult;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

/** Stores the analytics records of sessions and game runs in the SDK's database. */
public class AnAction {
    /**
     * A JSON failure here is thrown to the caller. The game overload below instead logs the
     * failure and stores nothing.
     */
    public static void AddAnalytics(int incSession, long seconds, int firstSessionForDay) throws LiJSONException {
        LiCoreManager.datasourceReader.addAnalytics("SESSION", new LiJSONObject().put("IncSession", incSession)
                .put("Seconds", seconds).put("FirstSessionForDay", firstSessionForDay).toString());
    }

    public static void AddAnalytics(String game, LiGameResult result, int count, long seconds, int score, int mainCurrency, int secondaryCurrency, int bonus) {
        try {
            // The record stores the enum constant's name, e.g. WIN or EXIT. A null result throws
            // NullPointerException before anything is stored.
            LiCoreManager.datasourceReader.addAnalytics("GAME", new LiJSONObject().put("Game", game).put("Result", result.name())
                    .put("Count", count).put("Seconds", seconds).put("Score", score).put("MainCurrency", mainCurrency)
                    .put("SecondaryCurrency", secondaryCurrency).put("Bonus", bonus).toString());
        } catch (LiJSONException e) {
            LiLogger.LogError(AnAction.class.getSimpleName(), "failed adding Game Analytics " + e.getMessage());
        }
    }
}
