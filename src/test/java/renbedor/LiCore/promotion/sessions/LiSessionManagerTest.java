/*
 * Runs LiSessionManager's session and game calls under Robolectric against the real prefs and
 * database. Each test then checks what was left behind: prefs values, rows in the analytics and
 * profile tables, and the events passed to the promotion callback. Times are in seconds. Most
 * assertions allow one second of slack because the SDK reads the clock itself. Elapsed time is
 * faked by shifting AppStartDate or by rewriting the stored SessionEnd and GamePauseSum.
 */
package renbedor.LiCore.promotion.sessions;

import static org.junit.Assert.*;
import static renbedor.LiCore.promotion.sessions.LiEventManager.EventActions.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.promotion.sessions.LiSessionManager.LiGameResult;

/** Each test is a new install: its own prefs and database, and the SDK's statics as a new process has them. */
@RunWith(RobolectricTestRunner.class)
public class LiSessionManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Collects, in order, every event passed to the promotion callback. Tests pass null instead
     * where events should not be collected.
     */
    private final List<LiEventManager.EventActions> shown = new ArrayList<>();
    private final LiPromotionCallback callback = shown::add;

    @Before
    public void newProcess() throws Exception {
        // Each pair is a static field name and its reset value: instance becomes null,
        // mSessionEnded true and mSessionStarted false. Without this reset, a session begun in one
        // test would carry into the next.
        for (String[] field : new String[][]{{"instance", null}, {"mSessionEnded", "true"}, {"mSessionStarted", "false"}}) {
            Field f = LiSessionManager.class.getDeclaredField(field[0]);
            f.setAccessible(true);
            f.set(null, field[1] == null ? null : Boolean.valueOf(field[1]));
        }
        // Cleared so that the next SessionStart does not find the SDK already set up, as on a
        // fresh process.
        LiCoreManager.isInitialized = false;
        // Tests shift this static to fake elapsed time, so it must start again from 0.
        LiSessionData.AppStartDate = 0;
    }

    private SharedPreferences prefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor editSdkPrefs() {
        // The same file the SDK uses for session state. commit writes synchronously before
        // returning.
        return prefs("LiCorePrefs").edit();
    }

    private static long now() {
        // Seconds since the epoch, the unit of the stored dates. For example, SessionEnd set to
        // now() - 31 means a session that ended 31 seconds ago.
        return System.currentTimeMillis() / 1000;
    }

    private List<String> records(String kind) {
        List<String> data = new ArrayList<>();
        // Rows of one kind in insertion order by id. try-with-resources closes the cursor.
        try (Cursor c = LiCoreManager.datasourceReader.getReadableDatabase().rawQuery("SELECT data FROM analytics WHERE kind = ? ORDER BY id", new String[]{kind})) {
            while (c.moveToNext()) data.add(c.getString(0));
        }
        return data;
    }

    private JSONObject last(String kind) throws Exception {
        List<String> data = records(kind);
        // Parses the newest record. If there is no record of that kind, get(-1) throws.
        return new JSONObject(data.get(data.size() - 1));
    }

    private JSONObject savedGameJson() throws Exception {
        // The game-results JSON as the SDK last stored it in the user-profile prefs. An absent key
        // makes the parse fail.
        return new JSONObject(prefs("LiCoreUserProfile").getString("ProfileDataJson", ""));
    }

    @Test
    public void sessionStartOnAFreshInstallBeginsTheFirstSession() {
        // With nothing stored yet, the start must count as a new session: the saved use count is 1
        // and only APP_START reaches the callback.
        LiSessionManager.SessionStart(context, callback);

        assertEquals(1f, prefs("LiCoreUserProfile").getFloat("ProfileDataUseCount", 0), 0);
        assertEquals(List.of(APP_START), shown);
    }

    @Test
    public void sessionStartContinuesWithin30SecondsAndCountsLaterOnesAfterARestart() {
        LiSessionManager.SessionStart(context, callback);
        LiSessionManager.SessionEnd(context);
        // A start right after an end continues the same session, so no second APP_START reaches
        // the callback.
        LiSessionManager.SessionStart(context, callback);
        assertEquals(List.of(APP_START), shown);

        // Each pass fakes a restart 31 seconds after the stored end: SessionEnd is moved back and
        // the initialized flag is cleared. The saved use count then rises to 2, then to 3.
        for (int session = 2; session <= 3; session++) {
            LiSessionManager.SessionEnd(context);
            editSdkPrefs().putLong("SessionEnd", now() - 31).commit();
            LiCoreManager.isInitialized = false;
            LiSessionManager.SessionStart(context, callback);
            assertEquals(session, prefs("LiCoreUserProfile").getFloat("ProfileDataUseCount", 0), 0);
            // APP_STOP must be absent after the first restart and present after the second: the
            // expected value is false at session 2 and true at session 3.
            assertEquals(session == 3, records("EVENT").contains("APP_STOP"));
        }
        LiSessionManager.SessionEnd(context);
        // An end followed at once by a start, with no restart, must leave APP_PAUSE and then
        // APP_RESUME as the last two events.
        LiSessionManager.SessionStart(context, callback);
        List<String> events = records("EVENT");
        assertEquals(List.of("APP_PAUSE", "APP_RESUME"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void sessionEndStoresTheTimesProfileAndOneRecordAndAgainAddsTheTimeSinceTheStoredEnd() throws Exception {
        LiSessionManager.SessionStart(context, callback);
        // Moving the start 100 seconds back fakes a 100-second session without waiting.
        LiSessionData.AppStartDate -= 100;
        LiSessionManager.SessionEnd(context);

        SharedPreferences profile = prefs("LiCoreUserProfile");
        // The delta of 1 allows for the clock passing a second boundary between the SDK's read and
        // now().
        assertEquals(now(), prefs("LiCorePrefs").getLong("SessionEnd", 0), 1);
        // After one 100-second session, the pause sum, total, longest and average all equal 100.
        assertEquals(100, prefs("LiCorePrefs").getLong("SessionPauseSum", 0), 1);
        assertEquals(100, profile.getLong("ProfileDataUseTotal", 0), 1);
        assertEquals(100, profile.getLong("ProfileDataUseMax", 0), 1);
        assertEquals(100, profile.getFloat("ProfileDataUseAvg", 0), 1);
        // The PROFILE_USAGE row holds the same total, so SessionEnd updates the database table as
        // well as prefs.
        try (Cursor c = LiCoreManager.datasourceReader.getReadableDatabase().rawQuery("SELECT data FROM profile WHERE type = 'PROFILE_USAGE'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(100, new JSONObject(c.getString(0)).getLong("ProfileDataUseTotal"), 1);
        }
        JSONObject record = last("SESSION");
        // Exactly one SESSION record: IncSession is 1 for a counted session, Seconds is 100, and
        // FirstSessionForDay is 1 because no earlier session is stored.
        assertEquals(1, records("SESSION").size());
        assertEquals(1, record.getInt("IncSession"));
        assertEquals(100, record.getLong("Seconds"), 1);
        assertEquals(1, record.getInt("FirstSessionForDay"));

        // A second SessionEnd, with the stored end moved 10 seconds back, adds those 10 seconds:
        // the pause sum and the total become 100 + 10 = 110, and the new record has IncSession 0
        // and Seconds 10.
        editSdkPrefs().putLong("SessionEnd", now() - 10).commit();
        LiSessionManager.SessionEnd(context);
        assertEquals(110, prefs("LiCorePrefs").getLong("SessionPauseSum", 0), 1);
        assertEquals(110, profile.getLong("ProfileDataUseTotal", 0), 1);
        assertEquals(0, last("SESSION").getInt("IncSession"));
        assertEquals(10, last("SESSION").getLong("Seconds"), 1);
    }

    @Test
    public void aSessionLaterTheSameDayIsNotTheFirstOfTheDay() throws Exception {
        // A stored end 40 seconds back stands for an earlier session the same day. The record left
        // after this start and end must say FirstSessionForDay 0.
        editSdkPrefs().putLong("SessionEnd", now() - 40).commit();
        LiSessionManager.SessionStart(context, callback);
        LiSessionManager.SessionEnd(context);

        assertEquals(0, last("SESSION").getInt("FirstSessionForDay"));
    }

    @Test
    public void handleLoginAndLogoutSplitsOnlyARunningSession() throws Exception {
        LiSessionManager.SessionStart(context, callback);
        LiSessionData.AppStartDate -= 100;
        // During a running session, the call must close the 100 seconds so far as a SESSION
        // record.
        LiSessionManager.HandleLoginAndLogout(context);
        assertEquals(100, last("SESSION").getLong("Seconds"), 1);

        // The split restarts the count: 5 more seconds give a second record of 5, not 105.
        LiSessionData.AppStartDate -= 5;
        LiSessionManager.SessionEnd(context);
        assertEquals(2, records("SESSION").size());
        assertEquals(5, last("SESSION").getLong("Seconds"), 1);

        // After SessionEnd there is no running session, so the call adds no record and the count
        // stays at 2.
        LiSessionManager.HandleLoginAndLogout(context);
        assertEquals(2, records("SESSION").size());
    }

    @Test
    public void gameStartBeforeSessionStartThrows() {
        // Without SessionStart, GameStart must throw with the code SESSION_NOT_INITIALIZE.
        LiErrorHandler error = assertThrows(LiErrorHandler.class, () -> LiSessionManager.GameStart("level1", callback));
        assertEquals(LiErrorHandler.RenbedorResponse.SESSION_NOT_INITIALIZE, error.response);
    }

    @Test
    public void gameStartAndFinishedRecordTheRunAndItsEvents() throws Exception {
        LiSessionManager.SessionStart(context, callback);
        LiSessionManager.GameStart("level1", callback);
        // The arguments map to MainCurrency 10, SecondaryCurrency 2, Score 500 and Bonus 3, as the
        // record checks below show.
        LiSessionManager.GameFinished(LiGameResult.WIN, 10, 2, 500, 3, callback);

        // Callback order is the start, the run, the result event for the WIN result, and then the
        // finish.
        assertEquals(List.of(APP_START, GAME_STARTED, GAME_WIN, GAME_FINISHED), shown);
        JSONObject record = last("GAME");
        assertEquals("level1", record.getString("Game"));
        assertEquals("WIN", record.getString("Result"));
        assertEquals(500, record.getInt("Score"));
        assertEquals(10, record.getInt("MainCurrency"));
        assertEquals(2, record.getInt("SecondaryCurrency"));
        assertEquals(3, record.getInt("Bonus"));
        // The game results reach prefs through SessionEnd: one win, plus the last game's name and
        // score.
        LiSessionManager.SessionEnd(context);
        JSONObject saved = savedGameJson();
        assertEquals(1, saved.getInt("WinCount"));
        assertEquals("level1", saved.getString("GameName"));
        assertEquals(500, saved.getInt("Score"));
    }

    @Test
    public void gameFinishedReportsAPausedLossAsALossAndNothingWithoutARun() throws Exception {
        // Null callbacks here keep the start events out of shown, so only the finish events are
        // checked.
        LiSessionManager.SessionStart(context, null);
        LiSessionManager.GameStart("level1", null);
        // The pause sum of 20 is faked before GamePause. Finishing while paused must still report
        // GAME_LOSE and then reset GamePauseSum to 0.
        editSdkPrefs().putLong("GamePauseSum", 20).commit();
        LiSessionManager.GamePause();
        LiSessionManager.GameFinished(LiGameResult.LOSE, 0, 0, 0, 0, callback);
        assertEquals(List.of(GAME_LOSE, GAME_FINISHED), shown);
        // The default of -1 makes the check pass only if 0 is actually stored, not merely when the
        // key is absent.
        assertEquals(0, prefs("LiCorePrefs").getLong("GamePauseSum", -1));

        // A second GameFinished with no run in progress adds no GAME record and passes no further
        // event.
        LiSessionManager.GameFinished(LiGameResult.WIN, 0, 0, 0, 0, callback);
        assertEquals(1, records("GAME").size());
        assertEquals(2, shown.size());
    }

    @Test
    public void gameStartKeepsStoredLossesAcrossARestartAndClosesARunningGameAsExit() throws Exception {
        // Results stored as if by an earlier process: 3 wins and 2 losses.
        prefs("LiCoreUserProfile").edit().putString("ProfileDataJson", "{\"WinCount\":3,\"FailedCount\":2}").commit();
        LiSessionManager.SessionStart(context, null);
        LiSessionManager.GameStart("level1", null);
        LiSessionManager.GameFinished(LiGameResult.LOSE, 0, 0, 0, 0, null);
        LiSessionManager.GameStart("level1", null);
        LiSessionManager.GameFinished(LiGameResult.WIN, 0, 0, 0, 0, null);
        LiSessionManager.SessionEnd(context);
        // Losses carry on from storage, 2 + 1 = 3, while WinCount is 1, not 3 + 1 = 4.
        assertEquals(3, savedGameJson().getInt("FailedCount"));
        assertEquals(1, savedGameJson().getInt("WinCount"));

        // Simulates a new process; the prefs and database of this test stay as they are.
        newProcess();
        LiSessionManager.SessionStart(context, null);
        LiSessionManager.GameStart("level2", null);
        // A second GameStart while level2 runs closes the first run with the result EXIT.
        LiSessionManager.GameStart("level2", null);
        assertEquals("EXIT", last("GAME").getString("Result"));
        LiSessionManager.GameFinished(LiGameResult.LOSE, 0, 0, 0, 0, null);
        LiSessionManager.GameStart("level2", null);
        LiSessionManager.GameFinished(LiGameResult.WIN, 0, 0, 0, 0, null);
        LiSessionManager.SessionEnd(context);
        // The 3 stored losses, plus the EXIT run and the LOSE run, give 5. The one win of this
        // process leaves WinCount at 1.
        assertEquals(5, savedGameJson().getInt("FailedCount"));
        assertEquals(1, savedGameJson().getInt("WinCount"));

        LiSessionManager.SessionStart(context, null);
        LiSessionManager.GameStart("level2", null);
        LiSessionManager.GameStart("level3", null);
        // Starting level3 while level2 runs closes the level2 run, so the newest GAME record names
        // level2.
        assertEquals("level2", last("GAME").getString("Game"));
        LiSessionManager.GameFinished(LiGameResult.LOSE, 0, 0, 0, 0, null);
        LiSessionManager.SessionEnd(context);
        // After this session, run without a restart, the saved FailedCount is expected to be 1,
        // not the stored 5 plus this session's runs.
        assertEquals(1, savedGameJson().getInt("FailedCount"));
    }

    @Test
    public void gamePauseAndResumeCarryThePausedTimeIntoTheRun() throws Exception {
        LiSessionManager.SessionStart(context, null);
        // GameResume before any GameStart must not throw.
        LiSessionManager.GameResume();
        LiSessionManager.GameStart("level1", null);
        // A faked pause sum of 20 seconds. GamePause keeps it, and GameResume carries it into the
        // run and resets the stored value to 0.
        editSdkPrefs().putLong("GamePauseSum", 20).commit();
        LiSessionManager.GamePause();
        assertEquals(20, prefs("LiCorePrefs").getLong("GamePauseSum", 0), 1);
        LiSessionManager.GameResume();
        assertEquals(0, prefs("LiCorePrefs").getLong("GamePauseSum", -1));
        LiSessionManager.GamePause();
        LiSessionManager.GameResume();
        // The pause and resume just before add almost no time, so the run's Seconds come to the 20
        // carried in.
        LiSessionManager.GameFinished(LiGameResult.WIN, 0, 0, 0, 0, null);
        assertEquals(20, last("GAME").getLong("Seconds"), 1);

        editSdkPrefs().putLong("GamePauseSum", 7).commit();
        // With no game running, a pause and resume leave the stored 7 unchanged.
        LiSessionManager.GamePause();
        LiSessionManager.GameResume();
        assertEquals(7, prefs("LiCorePrefs").getLong("GamePauseSum", 0));
    }
}
