/*
 * Static helpers that read and write the SQLite tables behind remote configuration and shunt
 * records, scoping every query, insert and delete to the current process name so that each process
 * only sees and changes its own rows. Each database method opens the helper's database, wraps its
 * statement in a transaction through SolarEngineUtils, logs and swallows any exception, and gives
 * null, an empty result or nothing on failure. Query methods return open cursors. Callers position
 * them with checkCursorAvailable, turn their rows into RemoteConfigInfo objects with the parse
 * methods, and then close them.
 */
package com.reyun.solar.engine.remoteconfig.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.reyun.solar.engine.core.SolarEngine;
import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.ArrayList;
import java.util.List;

public class SQLiteUtils {

    public static final String TAG = "SQLiteUtils";

    /**
     * Reports whether the cursor holds at least one row. It also moves the cursor to the first
     * row, and the parse methods and the shunt count read rely on that position. A null cursor or
     * any exception yields false.
     */
    public static boolean checkCursorAvailable(Cursor cursor){
        try{
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()){
                return true;
            }
        }catch (Exception e){
            SolarEngineLogger.error(TAG, "checkCursorAvailable", e);
        }

        return false;
    }

    /**
     * Maps a RemoteConfigInfo to column values for se_remote_config, and a null argument gives an
     * empty ContentValues. The process column is not set here because rcServerInsert adds it.
     */
    public static ContentValues createRemoteConfigContentValues(final RemoteConfigInfo remoteConfigInfo) {
        ContentValues contentValues = new ContentValues();

        if (null == remoteConfigInfo){
            return contentValues;
        }

        try {
            contentValues.put("name", remoteConfigInfo.name);

            contentValues.put("type", remoteConfigInfo.type);

            // The value is always stored as text whatever its field type, and the parse methods
            // read it back with getString.
            contentValues.put("value", String.valueOf(remoteConfigInfo.value));

            contentValues.put("source", remoteConfigInfo.source);

            contentValues.put("data_status", remoteConfigInfo.data_status);

            // tms is the time of this write and is not taken from the info. findRemoteConfigInfos
            // orders rows by it, so the earliest-stored entry comes first.
            contentValues.put("tms", System.currentTimeMillis());

            contentValues.put("subject_name", remoteConfigInfo.subject_name);

            contentValues.put("subject_value", remoteConfigInfo.subject_value);

            contentValues.put("group_id", remoteConfigInfo.group_id);

            contentValues.put("entity_id", remoteConfigInfo.entity_id);

            contentValues.put("status", remoteConfigInfo.status);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG,"createRemoteConfigContentValues", e);
        }

        return contentValues;
    }

    /**
     * Returns an open, unpositioned cursor over the rows with this name in the current process, or
     * null when the database cannot be opened. The caller must position the cursor and close it.
     */
    public static Cursor findOne(final SeDbHelper seDbHelper,String configName) {
        SQLiteDatabase database = getDatabase(seDbHelper);

        if (SolarEngineUtils.isDatabaseUnAvailable(database)){
            return null;
        }

        SolarEngineUtils.beginTransaction(database);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM se_remote_config WHERE name = ? and process = ?",
                    new String[]{configName, SolarEngine.getInstance().getProcessName()}, null);
            SolarEngineUtils.transactionSuccess(database);

            return cursor;
        } catch (Exception e) {
            SolarEngineLogger.error(TAG,"findOne", e);
        }finally {
            SolarEngineUtils.endTransaction(database);
        }

        return cursor;
    }

    /**
     * Returns an open cursor over all remote config rows of the current process in ascending tms
     * order, or null when the database cannot be opened. The caller owns the cursor and closes it.
     */
    public static Cursor findRemoteConfigInfos(final SeDbHelper seDbHelper) {
        SQLiteDatabase database = getDatabase(seDbHelper);

        if (SolarEngineUtils.isDatabaseUnAvailable(database)){
            return null;
        }

        Cursor cursor = null;
        SolarEngineUtils.beginTransaction(database);
        try {
            cursor = database.rawQuery("SELECT * FROM se_remote_config WHERE process = ? ORDER BY tms ASC",
                    new String[]{SolarEngine.getInstance().getProcessName()}, null);

            SolarEngineUtils.transactionSuccess(database);

            return cursor;
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "findRemoteConfigInfos", e);
        }finally {
            SolarEngineUtils.endTransaction(database);
        }

        return cursor;
    }

    /**
     * Opens the database through the helper, which per SQLiteOpenHelper creates or upgrades the
     * file on first use. A null helper or a failed open gives null, which callers check with
     * isDatabaseUnAvailable before running any statement.
     */
    public static SQLiteDatabase getDatabase(final SeDbHelper seDbHelper){
        SQLiteDatabase database = null;
        try {
            if (seDbHelper != null){
                database = seDbHelper.getReadableDatabase();
                return database;
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "getTableSize", e);
        }

        return database;
    }

    /**
     * Adds a shunt row tagged with the current process, and the caller's ContentValues gains the
     * process entry as a side effect. se_shunt has a composite primary key, so inserting the same
     * subjectId, groupId, entityId, appkey and process twice still leaves one row.
     * SQLiteDatabase.insert reports that conflict by returning -1 rather than throwing.
     */
    public static void insertShunt(final SeDbHelper seDbHelper, ContentValues contentValues) {
        SQLiteDatabase database = getDatabase(seDbHelper);

        if (SolarEngineUtils.isDatabaseUnAvailable(database)){
            return;
        }

        SolarEngineUtils.beginTransaction(database);
        try {
            contentValues.put("process", SolarEngine.getInstance().getProcessName());
            database.insert("se_shunt", null, contentValues);
            SolarEngineUtils.transactionSuccess(database);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "insertShunt", e);
        }finally {
            SolarEngineUtils.endTransaction(database);
        }
    }

    /**
     * Runs a count(*) over the five key columns, which always yields exactly one row. The caller
     * positions the cursor and reads column 0, where a non-zero count means this combination was
     * already recorded.
     */
    public static Cursor isReportShuntEvent(final SeDbHelper seDbHelper, String subjectId, String groupId, String entityId, String appkey) {
        SQLiteDatabase database = getDatabase(seDbHelper);

        if (SolarEngineUtils.isDatabaseUnAvailable(database)){
            return null;
        }
        Cursor cursor = null;
        SolarEngineUtils.beginTransaction(database);
        try {
            cursor = database.rawQuery("SELECT count(*) FROM se_shunt WHERE subjectId = ? AND groupId = ? AND entityId = ? AND appkey = ? AND process = ?",
                    new String[]{subjectId, groupId, entityId, appkey, SolarEngine.getInstance().getProcessName()}, null);
            SolarEngineUtils.transactionSuccess(database);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "isReportShuntEvent", e);
        }finally {
            SolarEngineUtils.endTransaction(database);
        }

        return cursor;
    }

    /**
     * Reads the row the cursor currently points at into a new RemoteConfigInfo, and tms and
     * process are not read back. A missing column throws inside the try, so the fields after it
     * keep their defaults and the partly filled object is still returned.
     */
    public static RemoteConfigInfo parseRemoteConfigInfo(Cursor cursor){
        RemoteConfigInfo remoteConfigInfo = new RemoteConfigInfo();

        try{
            remoteConfigInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

            remoteConfigInfo.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

            remoteConfigInfo.data_status = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));

            remoteConfigInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));

            remoteConfigInfo.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));

            remoteConfigInfo.subject_name = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));

            remoteConfigInfo.subject_value = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));

            remoteConfigInfo.group_id = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));

            remoteConfigInfo.entity_id = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));

            remoteConfigInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }catch (Exception e){
            SolarEngineLogger.error(TAG,"parseRemoteConfigInfo", e);
        }

        return remoteConfigInfo;
    }

    /**
     * Collects every row from the current position to the end of the cursor. If an exception
     * occurs, the rows already added are kept and returned.
     */
    public static List<RemoteConfigInfo> parseRemoteConfigInfos(Cursor cursor) {
        List<RemoteConfigInfo> remoteConfigInfos = new ArrayList<>();

        try{
            // The cursor is expected to already be positioned on its first row.
            do {
                RemoteConfigInfo remoteConfigInfo = new RemoteConfigInfo();

                remoteConfigInfo.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));

                remoteConfigInfo.data_status = cursor.getInt(cursor.getColumnIndexOrThrow("data_status"));

                remoteConfigInfo.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));

                remoteConfigInfo.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));

                remoteConfigInfo.source = cursor.getInt(cursor.getColumnIndexOrThrow("source"));

                remoteConfigInfo.subject_name = cursor.getString(cursor.getColumnIndexOrThrow("subject_name"));

                remoteConfigInfo.subject_value = cursor.getString(cursor.getColumnIndexOrThrow("subject_value"));

                remoteConfigInfo.group_id = cursor.getString(cursor.getColumnIndexOrThrow("group_id"));

                remoteConfigInfo.entity_id = cursor.getString(cursor.getColumnIndexOrThrow("entity_id"));

                remoteConfigInfo.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));

                remoteConfigInfos.add(remoteConfigInfo);
            } while (cursor.moveToNext());
        }catch (Exception e){
            SolarEngineLogger.error(TAG,"parseRemoteConfigInfo", e);
        }

        return remoteConfigInfos;
    }

    /**
     * Deletes only the remote config rows of this process, and rows written by other processes in
     * the same file remain.
     */
    public static void rcRemoveAll(final SeDbHelper seDbHelper) {
        SQLiteDatabase database = getDatabase(seDbHelper);

        if (SolarEngineUtils.isDatabaseUnAvailable(database)){
            return;
        }

        SolarEngineUtils.beginTransaction(database);
        try {
            database.execSQL("delete from se_remote_config where process = ?", new String[]{SolarEngine.getInstance().getProcessName()});

            SolarEngineUtils.transactionSuccess(database);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcRemoveAll", e);
        } finally {
            SolarEngineUtils.endTransaction(database);
        }
    }

    /**
     * Replaces one remote config by name inside a single transaction. It looks up an existing row
     * with the same name for this process and deletes it if one is found, then inserts the new
     * values with the process added, so this path keeps at most one row per name and process. Null
     * values, an unavailable database or a null lookup cursor lead to no insert.
     */
    public static void rcServerInsert(final SeDbHelper seDbHelper, ContentValues contentValues) {
        if (null == contentValues){
            return;
        }

        SQLiteDatabase database = getDatabase(seDbHelper);

        if (SolarEngineUtils.isDatabaseUnAvailable(database)){
            return;
        }

        SolarEngineUtils.beginTransaction(database);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("select * from se_remote_config where name = ? and process = ?",
                    new String[]{contentValues.getAsString("name"), SolarEngine.getInstance().getProcessName()});

            if (null != cursor) {
                cursor.moveToNext();
                // Replace any existing row with the same name for this process
                if (cursor.getCount() > 0) {
                    database.execSQL("delete from se_remote_config where name = ? and process = ?",
                            new String[]{contentValues.getAsString("name"), SolarEngine.getInstance().getProcessName()});
                }

                contentValues.put("process", SolarEngine.getInstance().getProcessName());

                database.insert("se_remote_config", null, contentValues);
            }

            SolarEngineUtils.transactionSuccess(database);
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcServerInsert", e);
        } finally {
            SolarEngineUtils.endTransaction(database);
            // The lookup cursor is closed after the transaction ends, on both success and failure.
            SolarEngineUtils.closeCurse(cursor);
        }
    }
}
