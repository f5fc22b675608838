/*
 * Sets up the SDK's shared state in LiCoreManager and gives this device a udid kept in prefs. The
 * prefs wrapper must be set before LoadUserProfileLocaly runs, since that method reads through it.
 * The database helper must be in place before any later call stores records. The initialized flags
 * and the callback come last, after every step has succeeded.
 */
package com.renbedor.RenbedorManager;

import android.content.Context;

import java.util.UUID;

import renbedor.LiCore.LiCoreManager;
import renbedor.LiCore.LiErrorHandler;
import renbedor.LiCore.LiSharedPrefrences;
import renbedor.LiCore.communication.LiObjRequest;
import renbedor.LiCore.communication.LiRequestConst;
import renbedor.LiCore.promotion.sessions.LiSessionData;
import renbedor.LiCore.sqlDB.database.LiCoreDBmanager;

/** The SDK's start: its prefs, database, saved profile and this device's udid. No server is involved. */
public class LiManager {
    public static void initialize(Context context, LiObjRequest.LiCallbackInitialize callback) throws LiErrorHandler {
        if (context == null) {
            // A null context stops the start before any shared state is set. The callback gets the
            // error, and then the same error is thrown to the caller.
            LiErrorHandler error = new LiErrorHandler(LiErrorHandler.RenbedorResponse.INITIALIZE_FAILED, "initialize needs a context");
            callback.onFailure(error);
            throw error;
        }
        LiCoreManager.sharedPrefrences = new LiSharedPrefrences(context);
        LiCoreManager.datasourceReader = new LiCoreDBmanager(context);
        LiCoreManager.LoadUserProfileLocaly();
        String udid = LiCoreManager.sharedPrefrences.getStringValueFromSharedPref(LiRequestConst.getSpSessionUdid(), LiRequestConst.getPrefsName());
        // An absent key reads as empty, which marks a first run. The new random udid is stored so
        // that every later start reuses it.
        if (udid.isEmpty()) {
            udid = UUID.randomUUID().toString();
            LiCoreManager.sharedPrefrences.putStringValueToSharedPref(LiRequestConst.getSpSessionUdid(), udid, LiRequestConst.getPrefsName());
        }
        LiSessionData.mSessionUdid = udid;
        LiCoreManager.didregister = true;
        LiCoreManager.isInitialized = true;
        callback.onCompleteInitialize();
    }
}
