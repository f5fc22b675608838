/*
 * An SQLite helper for LiCore.db at version 1. onCreate makes a profile table keyed by ProfileType
 * name, plus an analytics table that only gains rows, each holding a kind and JSON text.
 * updateProfile writes the current LiCoreManager.userProfileData, and addAnalytics appends one
 * row. Both open the writable database on every call.
 */
package renbedor.LiCore.sqlDB.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiJson.LiJSONException;

/** The SDK's database: the user's profile, a row per ProfileType, and the analytics and event records. */
public class LiCoreDBmanager extends SQLiteOpenHelper {
    public enum ProfileType {PROFILE_USAGE}

    public LiCoreDBmanager(Context context) {
        super(context, "LiCore.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE profile (type TEXT PRIMARY KEY, data TEXT NOT NULL)");
        db.execSQL("CREATE TABLE analytics (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the user's profile as the row of this type, in place of the old one. */
    public void updateProfile(ProfileType type) throws LiJSONException {
        // INSERT OR REPLACE on the primary key keeps at most one row per type, e.g. PROFILE_USAGE,
        // holding the latest data.
        getWritableDatabase().execSQL("INSERT OR REPLACE INTO profile (type, data) VALUES (?, ?)",
                new Object[]{type.name(), LiCoreManager.userProfileData.dictionaryRepresentation().toString()});
    }

    public void addAnalytics(String kind, String data) {
        // Kind and data are passed as bound parameters, so quotes in the JSON need no escaping.
        // The AUTOINCREMENT id gives the insertion order that readers sort by.
        getWritableDatabase().execSQL("INSERT INTO analytics (kind, data) VALUES (?, ?)", new Object[]{kind, data});
    }
}
