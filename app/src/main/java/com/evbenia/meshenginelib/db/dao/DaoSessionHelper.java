/*
 * Keeps one process-wide greenDAO session over the mesh_data.db database. init opens it once,
 * getSession hands it out, and destroy closes it so that the next init reopens it. init must run
 * before any DAO helper calls getSession.
 */
package com.evbenia.meshenginelib.db.dao;

import android.content.Context;

import com.evbenia.meshenginelib.db.DaoMaster;
import com.evbenia.meshenginelib.db.DaoSession;
import com.evbenia.meshenginelib.log.LogHelper;

public abstract class DaoSessionHelper {
    private final static String TAG = "DaoSessionHelper";
    private static final String DB_NAME = "mesh_data.db";
    private static DaoSession session;

    /**
     * Closes the database and drops the cached reference. A later init opens a new session.
     */
    public static void destroy() {
        if (session != null) {
            session.getDatabase().close();
            session = null;
        }
        LogHelper.INSTANCE.i(TAG, "DaoSessionHelper destroy");
    }

    public static DaoSession getSession() {
        if (session != null) {
            return session;
        }
        // Reached when init has not run, or destroy has run since, so every DAO helper call fails
        // in that state.
        throw new RuntimeException("");
    }

    public static void init(Context context) {
        if (session == null){
            LogHelper.INSTANCE.i(TAG,"DaoSessionHelper init");
            DaoMaster.DevOpenHelper devOpenHelper = new DaoMaster.DevOpenHelper(context,DB_NAME);
            DaoMaster daoMaster = new DaoMaster(devOpenHelper.getWritableDatabase());
            session = daoMaster.newSession();
        }
    }
}
