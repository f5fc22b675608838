/*
 * Tracks app sessions and game rounds for promotion events and analytics. SessionStart and
 * SessionEnd time foreground use in seconds. They keep the last end time and an accumulated total
 * in shared preferences, so a start within SESSION_MAX_DELTA of the stored end continues the
 * previous session instead of counting a new one. SessionStart raises the profile's use count, and
 * SessionEnd updates its total, max and average, saves the profile and reports analytics.
 * GameStart, GamePause, GameResume and GameFinished drive a per-round state machine on the single
 * instance, which SessionStart must create first. Every public entry point is static synchronized
 * on the class.
 */
package renbedor.LiCore.promotion.sessions;

import android.content.Context;

import renbedor.LiCore.AnAction;
import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiLogger;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;
import renbedor.LiJson.LiJSONException;
import renbedor.LiJson.LiJSONObject;

import com.renbedor.RenbedorManager.LiManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LiSessionManager extends LiSessionData {
    private static String TAG = LiSessionManager.class.getCanonicalName();
    /**
     * Single instance holding the per-round game state; only SessionStart creates it, and each
     * game method throws SESSION_NOT_INITIALIZE while it is null.
     */
    private static LiSessionManager instance = null;
    /**
     * True when no session is open; SessionStart clears it and only SessionEnd sets it again, so a
     * second SessionEnd without a start in between takes the repeated-end branch.
     */
    private static boolean mSessionEnded = true;
    /**
     * Keeps SessionStart from running twice; HandleLoginAndLogout reads it to tell whether a
     * session is open.
     */
    private static boolean mSessionStarted = false;
    /**
     * 1 when the current session was counted as new, 0 when it continued the previous one; sent
     * with the session analytics and reset afterwards.
     */
    private static int IncSession = 0;
    public static enum LiGameResult {WIN, LOSE, EXIT}
    /**
     * Largest gap in seconds between the stored session end and a new start that still continues
     * the previous session.
     */
    private final static int SESSION_MAX_DELTA = 30;//30sec
    
    public static synchronized void SessionStart(Context context, LiPromotionCallback promotionCallback) {
        if (instance == null)
            instance = new LiSessionManager();

        verifyRenbedorServiceIsUp(context);

        // A second start before SessionEnd only makes sure the service is up.
        if (mSessionStarted) return;

        mSessionStarted = true;
        mSessionEnded = false;

        long previousPauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiRequestConst.getPrefsName());
        long currentStartTime = (new GregorianCalendar().getTimeInMillis() / 1000);
        // Times are seconds since the epoch. Example: stored end 1000 and start 1025 give a gap of
        // 25, within 30, so the session continues; a start at 1040 gives 40 and counts a new one.
        // A stored 0 means no session has ended yet.
        if (previousPauseTime == 0 || currentStartTime - previousPauseTime > SESSION_MAX_DELTA) {
            // APP_STOP for the previous session is sent only for registered users past their first
            // use.
            if (didregister && userProfileData.ProfileDataUseCount > 1) {
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_STOP);
            }
            LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Starts New Session");
            // The first session of the day: no end stored, or the last one before today's midnight.
            Calendar today = new GregorianCalendar();
            today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0); today.set(Calendar.SECOND, 0);
            isFirstSessionForDay = previousPauseTime < today.getTimeInMillis() / 1000;
            userProfileData.ProfileDataUseCount += 1;
            IncSession = 1;
            // The new count is persisted here, at start; SessionEnd only reads it when it computes
            // the average.
            sharedPrefrences.putFloatValueToSharedPref(ProfileDataData.LiFieldProfileData.ProfileDataUseCount.toString(), LiCoreManager.userProfileData.ProfileDataUseCount, LiRequestConst.getUserProfilePrefs());
            LiEventManager.checkEvent(LiEventManager.EventActions.APP_START, promotionCallback);
        } else {
            // A continued session reports the gap as a pause followed by a resume, skipped on the
            // first use.
            if (userProfileData.ProfileDataUseCount > 1) {
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_PAUSE);
                LiEventManager.checkEvent(LiEventManager.EventActions.APP_RESUME);
            }
            LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Continue previous Session");
            IncSession = 0;
        }

        // Both paths restart the in-memory timer that SessionEnd measures from.
        AppTotalTime = 0;
        AppStartDate = (new GregorianCalendar().getTimeInMillis() / 1000);
    }

    /**
     * Ends the session in one of two ways and then saves the profile and sends analytics. A normal
     * end measures from AppStartDate. A repeated end, with no start since the last end, measures
     * from the stored end time.
     */
    public static synchronized void SessionEnd(Context context) {
        verifyRenbedorServiceIsUp(context);

        if (userProfileData == null) {
            LiLogger.LogWarning("userProfileData: ", "null");
            LoadUserProfileLocaly();
        }

        AppEndDate = (new GregorianCalendar().getTimeInMillis() / 1000);
        // Repeated end: the stored session id must still match. Example: stored end 500, stored
        // total 120 and now 530 give a delta of 30 and a total of 150, while the profile total
        // grows by only 30.
        if (mSessionEnded && sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpSessionUdid(), LiObjRequest.getPrefsName()).equals(mSessionUdid)) {
            long PreviousEndTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionEnd(), LiObjRequest.getPrefsName());
            long PreviousSessionTotalTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpSessionPauseSum(), LiObjRequest.getPrefsName());
            AppTotalTime = (AppEndDate - PreviousEndTime) + PreviousSessionTotalTime;
            AppDeltaTime = AppEndDate - PreviousEndTime;
            LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Ends previous ended Session");
            userProfileData.ProfileDataUseTotal += (AppEndDate - PreviousEndTime);
        } else {
            // Without a start time the end time is still stored and the flags are reset, so the
            // next SessionStart is not blocked.
            if (AppStartDate == 0) {
                LiLogger.LogError("SessionEnd","Can't end session that didn't started. (AppStartDate == 0)");
                sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName());
                AppStartDate = 0;
                AppEndDate = 0;
                IncSession = 0;
                mSessionEnded = true;
                mSessionStarted = false;
                return;
            }
            LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Ends Session");
            AppTotalTime = (AppEndDate - AppStartDate);
            userProfileData.ProfileDataUseTotal += AppTotalTime;
        }

        // These two values are what the repeated-end branch and SessionStart's gap check read next
        // time.
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionEnd(), AppEndDate, LiObjRequest.getPrefsName());
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpSessionPauseSum(), AppTotalTime, LiObjRequest.getPrefsName());
        AppStartDate = 0;
        AppEndDate = 0;
        // Max keeps the largest session total; the average divides the running total by the use
        // count raised in SessionStart.
        userProfileData.ProfileDataUseMax = userProfileData.ProfileDataUseMax > AppTotalTime ? userProfileData.ProfileDataUseMax : AppTotalTime;
        userProfileData.ProfileDataUseAvg = userProfileData.ProfileDataUseTotal / userProfileData.ProfileDataUseCount;

        try {
            LiJSONObject dictionary = userProfileData.dictionaryRepresentation();
            dictionary.put("HASH", LiCoreManager.GetSignature(dictionary));
            // The profile is saved before the session analytics are sent.
            LiCoreManager.datasourceReader.updateProfile(LiCoreDBmanager.ProfileType.PROFILE_USAGE);
            ProfileData.updateProfile();

            // Calling run() rather than start() executes the body on the calling thread, still
            // inside this synchronized method, so the flags below are reset before SessionEnd
            // returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // mSessionEnded is still true here only on the repeated-end path, which
                        // reports just the new delta instead of the total. The flag resets below
                        // happen only when AddAnalytics does not throw.
                        AnAction.AddAnalytics(IncSession, mSessionEnded?AppDeltaTime:AppTotalTime, isFirstSessionForDay?1:0);
                        IncSession = 0;
                        isFirstSessionForDay = false;
                        mSessionEnded = true;
                        mSessionStarted = false;
                    } catch (LiJSONException e) {
                        LiLogger.LogError(TAG, "failed updating Session Analytics " + e.getMessage());
                    }
                }
            }).run();

        } catch (LiJSONException e) {
            LiLogger.LogError(TAG, "failed updating user's Profile " + e.getMessage());
            e.printStackTrace();
        } catch (LiErrorHandler e) {
            LiLogger.LogError(TAG, "failed updating user's Profile " + e.getMessage());
        }
    }

    /**
     * Starts re-initialization when the service is not initialized, without waiting for its
     * outcome; both callbacks ignore the result and an exception is only logged.
     */
    private static synchronized void verifyRenbedorServiceIsUp(Context context) {
        if (!isInitialized) {
            try {
                LiManager.initialize(context, new LiObjRequest.LiCallbackInitialize() {
                    @Override
                    public void onCompleteInitialize() {
                    }

                    @Override
                    public void onFailure(LiErrorHandler error) {

                    }
                });
            } catch (LiErrorHandler e) {
                LiLogger.LogError("LiSession", "Failed to re Initialize Renbedor service");
            }
        }
    }

    /**
     * Ends and restarts an open session with no promotion callback, and does nothing when none is
     * open. The restart proceeds only if SessionEnd reached its flag resets and cleared
     * mSessionStarted.
     */
    public static synchronized void HandleLoginAndLogout(Context context) {
        if (mSessionStarted) {
            SessionEnd(context);
            SessionStart(context, null);
        }
    }

    /**
     * Opens a round in one of four cases chosen by whether a round is open and whether the name
     * matches the current one. Any open round is first closed as EXIT, then GAME_STARTED fires. A
     * null name is treated as the empty string.
     */
    public static synchronized void GameStart(String game, LiPromotionCallback promotionCallback) throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Session must be started before hand using LiSesson.SessionStart() call");
        }
        if (game == null) game = "";

        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Game Start");

        //Same game Starts
        //WinOfLose of game 1 was never sent.
        if ((instance.GameStarted && instance.LiSessionGame.equals(game)) ||
                (instance.GamePaused && instance.LiSessionGame.equals(game))) {
            // Same game started again, running or paused: the unfinished round is closed as EXIT.
            // GameFinished already raises the round count and the next lines raise it again, so a
            // count of 3 ends at 5.
            GameFinished(LiGameResult.EXIT, 0, 0, 0, 0, promotionCallback);

            instance.GameStarted = true;
            instance.LiSessionGameCount++;

            //Another game is running (Game names don't match)
            //Send previous game EXIT event
        } else if (instance.GameStarted || instance.GamePaused) {
            // A different game is open: close it as EXIT, then reset every counter for the new
            // name.
            GameFinished(LiGameResult.EXIT, 0, 0, 0, 0, promotionCallback);

            instance.GameStarted = true;
            instance.LiSessionGame = game;
            instance.LiSessionGameCount = 0;
            instance.LiSessionGameLoseCount = 0;
            instance.LiSessionGameSucceedCount = 0;

            // same name and no game running
        } else if (instance.LiSessionGame.equals(game)) {
            // Same name with nothing open: just count another round.
            instance.GameStarted = true;
            instance.LiSessionGameCount++;

            //First game start iteration (Game names don't match)
        } else {
            // New name with nothing open: seed the counters from the win and fail counts in the
            // profile, falling back to 0 when a key is missing or unreadable.
            instance.LiSessionGame = game;
            instance.GameStarted = true;
            if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.FailedCount))
                try {
                    instance.LiSessionGameLoseCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.FailedCount);
                } catch (LiJSONException e) {
                    instance.LiSessionGameLoseCount = 0;
                }
            else
                instance.LiSessionGameLoseCount = 0;
            if (userProfileData.ProfileDataJson.has(ProfileDataData.LiFieldProfileData.WinCount))
                try {
                    instance.LiSessionGameSucceedCount = userProfileData.ProfileDataJson.getInt(ProfileDataData.LiFieldProfileData.WinCount);
                } catch (LiJSONException e) {
                    instance.LiSessionGameSucceedCount = 0;
                }
            else
                instance.LiSessionGameSucceedCount = 0;

            // Example: stored wins 4 and fails 2 give a round count of 6; the win count then
            // restarts at 0 while the fail count stays 2.
            instance.LiSessionGameCount = instance.LiSessionGameSucceedCount + instance.LiSessionGameLoseCount;
            instance.LiSessionGameSucceedCount = 0;
        }

        // Start of the running interval in seconds, read by GamePause and GameFinished.
        instance.LiSessionGameStartDate = (Calendar.getInstance().getTimeInMillis() / 1000);
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_STARTED, promotionCallback);
    }

    /**
     * Closes a running or paused round. It counts the result, writes it to the profile JSON, sends
     * game analytics with the combined duration, then clears the timing state and fires
     * GAME_FINISHED.
     */
    public static synchronized void GameFinished(LiGameResult WinOrLose, int ResultMainCurrency, int ResultSecondayCurrency, int ResultScore, int ResultBonus, LiPromotionCallback promotionCallback) throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't Finish game, Session ended before hand");
        }
        // With no round running or paused, the call is only logged; nothing is counted or
        // reported.
        if(!instance.GameStarted && !instance.GamePaused){
            LiLogger.LogError(LiSessionManager.class.getSimpleName(), "Can't end a game that wasen't started");
            return;
        }
        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(), "Game Finished");

        instance.LiSessionGameCount++;
        long currentTime = (Calendar.getInstance().getTimeInMillis() / 1000);
        // GamePause does not move the start date, so finishing while paused measures from the last
        // start or resume up to now, paused time included.
        instance.LiSessionGameTotalTime = (currentTime - instance.LiSessionGameStartDate);
        instance.GameStarted = false;
        instance.GamePaused = false;
        try {
            switch (WinOrLose) {
                // EXIT counts as a loss locally but is neither written to the profile nor sent as
                // GAME_LOSE.
                case EXIT:
                    instance.LiSessionGameLoseCount++;
                    break;
                case WIN:
                    instance.LiSessionGameSucceedCount++;
                    userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.WinCount, instance.LiSessionGameSucceedCount);
                    LiEventManager.checkEvent(LiEventManager.EventActions.GAME_WIN, promotionCallback);
                    break;
                case LOSE:
                    instance.LiSessionGameLoseCount++;
                    userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.FailedCount, instance.LiSessionGameLoseCount);
                    LiEventManager.checkEvent(LiEventManager.EventActions.GAME_LOSE, promotionCallback);
                    break;
            }
            // Name, bonus and score are recorded for every result; a JSON failure is logged and
            // the analytics are still sent.
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.GameName, instance.LiSessionGame);
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Bonus, ResultBonus);
            userProfileData.ProfileDataJson.put(ProfileDataData.LiFieldProfileData.Score, ResultScore);
        } catch (LiJSONException e) {
            LiLogger.LogError(LiSessionManager.class.getSimpleName(), "Failed updating GameSession " + e.getMessage());
        }


        // The reported duration is the running time plus any pause sum loaded by GameResume. Both,
        // and the stored sum of a run finished while paused, are cleared below so the next run
        // starts from zero.
        AnAction.AddAnalytics(instance.LiSessionGame, WinOrLose, 1, instance.LiSessionGameTotalTime + instance.LiSessionGamePauseTime, ResultScore, ResultMainCurrency, ResultSecondayCurrency, ResultBonus);
        instance.LiSessionGameTotalTime = 0;
        instance.LiSessionGamePauseTime = 0;
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getPrefsName());
        instance.LiSessionGameStartDate = 0;
        // GAME_FINISHED fires for every result, after any GAME_WIN or GAME_LOSE.
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_FINISHED, promotionCallback);

    }

    /**
     * Only a running round can be paused. The running time gathered so far is written to
     * preferences, and the start date is left as it is.
     */
    public static synchronized void GamePause() throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't pause game, Session ended before hand ");
        }
        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Game Pause");

        if(!instance.GameStarted) {
            LiLogger.LogError(LiSessionManager.class.getSimpleName(), "Can't pause a game that wasen't started");
            return;
        }
        instance.GameStarted= false;
        instance.GamePaused= true;

        long currentTime = (Calendar.getInstance().getTimeInMillis() / 1000);
        // LiSessionGamePauseTime, holding any sum that GameResume moved there, adds the stored sum
        // before this interval is added. Example: field 0, stored 20, start 100, now 130 stores 50.
        long pauseSum = instance.LiSessionGamePauseTime += sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getPrefsName());
        pauseSum += currentTime - instance.LiSessionGameStartDate;

        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), pauseSum, LiRequestConst.getPrefsName());
        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_PAUSE);

    }

    /**
     * Does nothing unless the round is paused and not running.
     */
    public static synchronized void GameResume() throws LiErrorHandler {
        if (instance == null) {
            throw new LiErrorHandler(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, "Can't resume game before Starting session");
        }
        LiLogger.LogInfo(LiSessionManager.class.getSimpleName(),"Game Resume");

        if(instance.GameStarted || !instance.GamePaused) {
            return;
        }

        instance.LiSessionGameStartDate  = (Calendar.getInstance().getTimeInMillis() / 1000);
        instance.GameStarted= true;
        instance.GamePaused= false;

        // Moves the stored sum into the field and zeroes the stored copy, overwriting rather than
        // adding, so the next pause counts it once. Example: start 100 and pause 130 store 30;
        // resume at 200 sets the field to 30; pause at 220 stores 50; resume at 300 sets 50;
        // finish at 310 reports 10 plus 50.
        instance.LiSessionGamePauseTime = sharedPrefrences.getLongValueFromSharedPref(LiRequestConst.getSpGamePauseSum(), LiRequestConst.getPrefsName());
        sharedPrefrences.putLongValueToSharedPref(LiRequestConst.getSpGamePauseSum(), 0, LiRequestConst.getPrefsName());

        LiEventManager.checkEvent(LiEventManager.EventActions.GAME_RESUME);
    }

}
