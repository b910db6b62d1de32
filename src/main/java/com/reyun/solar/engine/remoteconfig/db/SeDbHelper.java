/*
 * Creates and versions the SQLite file that holds the remote config and shunt tables.
 * SQLiteOpenHelper calls onCreate for a new file and onUpgrade when the stored version is older
 * than SE_DATABASE_VERSION. An upgrade discards all stored rows instead of migrating them.
 */
package com.reyun.solar.engine.remoteconfig.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SharedPreferenceManager;
import com.reyun.solar.engine.utils.SolarEngineLogger;

public final class SeDbHelper extends SQLiteOpenHelper {

    public static final String TAG = "SeDbHelper";

    /**
     * Serves both as the database file name and, in the drop statement, as the remote config table
     * name, so renaming it changes both.
     */
    public static final String SE_DATABASE_NAME = "se_remote_config";

    /**
     * Raising this number makes onUpgrade run on existing databases, and that empties both tables.
     */
    public static final int SE_DATABASE_VERSION = 5;

    public static final String CREATE_REMOTE_CONFIG_TABLE = "CREATE TABLE IF NOT EXISTS se_remote_config(_id integer primary key autoincrement , name text " +
            ",type integer " +
            ",data_status integer " +
            ",source integer " +
            ",value text " +
            ",tms integer" +
            ",status integer" +
            ",subject_name text" +
            ",subject_value text" +
            ",group_id text" +
            ",process text" +
            ",entity_id text )";

    /**
     * The composite primary key over all five columns allows only one row per subject, group,
     * entity, app key and process.
     */
    public static final String CREATE_SHUNT_TABLE = "CREATE TABLE IF NOT EXISTS se_shunt(subjectId text , groupId text " +
            ",appkey text " +
            ",process text" +
            ",entityId text " +
            ",PRIMARY KEY(subjectId, groupId, entityId, appkey, process))";

    public static final String DROP_SE_REMOTE_CONFIG_TABLE = "drop table if exists " + SeDbHelper.SE_DATABASE_NAME;


    public static final String DROP_SE_SHUNT_TABLE = "drop table if exists se_shunt";

    public SeDbHelper(Context context) {
        super(context, SeDbHelper.SE_DATABASE_NAME, null,
                SeDbHelper.SE_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        if (Objects.isNotNull(database)) {
            database.execSQL(CREATE_REMOTE_CONFIG_TABLE);
            database.execSQL(CREATE_SHUNT_TABLE);
        }else {
            SolarEngineLogger.error(TAG, "event table create failed");
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        if (Objects.isNotNull(database)) {
            database.execSQL(DROP_SE_REMOTE_CONFIG_TABLE);
            database.execSQL(CREATE_REMOTE_CONFIG_TABLE);
            database.execSQL(DROP_SE_SHUNT_TABLE);
            database.execSQL(CREATE_SHUNT_TABLE);

            // This runs only on upgrade, after both tables are rebuilt empty, so the preference
            // and the tables are reset together.
            SharedPreferenceManager.getInstance().putString("combination_id", "");
        }
    }
}
