/*
 * Every event goes through the two-argument checkEvent. It logs the action name, stores it as an
 * EVENT record, and only then calls the promotion callback if one was given.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiLogger;

/** Logs and records each app and game event, and hands it to the app's promotion callback where one is given. */
public class LiEventManager {
    public enum EventActions {
        APP_START, APP_STOP, APP_PAUSE, APP_RESUME,
        GAME_STARTED, GAME_WIN, GAME_LOSE, GAME_PAUSE, GAME_RESUME, GAME_FINISHED
    }

    public static void checkEvent(EventActions action) {
        checkEvent(action, null);
    }

    public static void checkEvent(EventActions action, LiPromotionCallback promotionCallback) {
        LiLogger.LogInfo(LiEventManager.class.getSimpleName(), action.name());
        // Needs the database helper from LiManager.initialize. If the insert throws, the callback
        // is never reached.
        LiCoreManager.datasourceReader.addAnalytics("EVENT", action.name());
        if (promotionCallback != null)
            promotionCallback.onPromotion(action);
    }
}
