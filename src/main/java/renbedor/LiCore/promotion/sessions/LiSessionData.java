/*
 * The static fields hold the app session's dates and udid for the whole process. The instance
 * fields hold one game run's state and counters.
 */
package renbedor.LiCore.promotion.sessions;

import renbedor.LiCore.LiCoreManager;

/** The session's times (seconds since the epoch, and durations in seconds) and the state of the game run. */
public class LiSessionData extends LiCoreManager {
    public static long AppTotalTime, AppStartDate, AppEndDate, AppDeltaTime;
    /**
     * Set by LiManager.initialize, from the stored udid or a newly made one.
     */
    public static String mSessionUdid;
    public static boolean isFirstSessionForDay = false;

    public boolean GameStarted, GamePaused;
    public String LiSessionGame = "";
    public int LiSessionGameCount, LiSessionGameSucceedCount, LiSessionGameLoseCount;
    public long LiSessionGameStartDate, LiSessionGameTotalTime, LiSessionGamePauseTime;
}
