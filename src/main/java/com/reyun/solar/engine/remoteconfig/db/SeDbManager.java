/*
 * Process-wide singleton that callers use to read and write remote configs and shunt records,
 * adding input checks, locking and cursor cleanup around the SQLiteUtils calls. initDatabase must
 * run first with a non-null Context; until then every method returns null, an empty list or false,
 * or does nothing. Each table has its own static lock, so remote config calls are serialized with
 * each other and shunt calls with each other, while the two tables can be used at the same time.
 * Cursors opened here are closed in finally blocks, and errors are logged rather than thrown.
 */
package com.reyun.solar.engine.remoteconfig.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.reyun.solar.engine.remoteconfig.info.RemoteConfigInfo;
import com.reyun.solar.engine.utils.Objects;
import com.reyun.solar.engine.utils.SolarEngineLogger;
import com.reyun.solar.engine.utils.SolarEngineUtils;

import java.util.ArrayList;
import java.util.List;

public final class SeDbManager {

    public static final String TAG = "SeDbManager";

    /**
     * initDatabase sets this even when the Context is null, and a null value makes every data
     * method return early.
     */
    public Context context;

    public SeDbHelper seDbHelper;

    /**
     * Static, so it is shared by every caller, and it guards every access to se_remote_config made
     * through this class.
     */
    public static final Object lockRemoteConfigTable = new Object();

    public static final Object lockShuntTable = new Object();

    private SeDbManager() {
    }

    public static SeDbManager getInstance() {
        return ClassHolder.SOLAR_ENGINE_DATABASE_MANAGER;
    }


    /**
     * Returns the stored config for this name in the current process. It gives null when the
     * manager is not initialized, the name is empty, no row matches, or an error occurs. If
     * several rows match, only the first is parsed.
     */
    public RemoteConfigInfo findOne(String configName){
        if (context == null || seDbHelper == null || TextUtils.isEmpty(configName)){
            return null;
        }

        Cursor cursor = null;
        RemoteConfigInfo configInfo = null;
        try {
            synchronized (lockRemoteConfigTable){
                cursor = SQLiteUtils.findOne(seDbHelper, configName);
                if (!SQLiteUtils.checkCursorAvailable(cursor)){
                    return null;
                }

                if (cursor != null){
                    configInfo = SQLiteUtils.parseRemoteConfigInfo(cursor);
                }
            }
        }catch (Exception e){
            SolarEngineLogger.error(TAG,"findOne", e);
        }finally {
            SolarEngineUtils.closeCurse(cursor);
        }

        return configInfo;
    }

    public List<RemoteConfigInfo> findRemoteConfigInfos() {
        if (context == null || seDbHelper == null){
            return new ArrayList<>();
        }

        List<RemoteConfigInfo> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            synchronized (lockRemoteConfigTable) {
                cursor = SQLiteUtils.findRemoteConfigInfos(seDbHelper);

                if (!SQLiteUtils.checkCursorAvailable(cursor)){
                    return list;
                }

                list = SQLiteUtils.parseRemoteConfigInfos(cursor);
            }
        }catch (Exception e){
            SolarEngineLogger.error(TAG,"findRemoteConfigInfos", e);
        }finally {
            SolarEngineUtils.closeCurse(cursor);
        }

        return list;
    }

    /**
     * Replaces the helper on each call. Per SQLiteOpenHelper, the database file is opened only
     * when the first query asks for it.
     */
    public synchronized void initDatabase(Context context) {
        this.context = context;

        if (Objects.isNull(context)) {
            SolarEngineLogger.error(TAG, "database init failed,context is null");
            return;
        }

        this.seDbHelper = new SeDbHelper(context);
    }

    public void insertShunt(String subjectId, String groupId, String entityId, String appkey) {
        if (context == null || seDbHelper == null){
            return;
        }

        try {
            synchronized (lockShuntTable) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("subjectId", subjectId);
                contentValues.put("groupId", groupId);
                contentValues.put("entityId", entityId);
                contentValues.put("appkey", appkey);

                SQLiteUtils.insertShunt(seDbHelper, contentValues);
            }
        }catch (Exception e){
            SolarEngineLogger.error(TAG, "insertShunt", e);
        }
    }

    /**
     * Synchronized on the instance as well as on the shunt lock. It returns true only when a
     * matching shunt row exists; an uninitialized manager, an empty cursor or an error all give
     * false.
     */
    public synchronized boolean isReportShuntEvent(String subjectId, String groupId, String entityId, String appkey) {
        if (context == null || seDbHelper == null){
            return false;
        }

        int count = 0;
        Cursor cursor = null;
        try {
            synchronized (lockShuntTable) {
                cursor = SQLiteUtils.isReportShuntEvent(seDbHelper, subjectId, groupId, entityId, appkey);
                if (!SQLiteUtils.checkCursorAvailable(cursor)){
                    return false;
                }

                count = cursor != null ? cursor.getInt(0) : 0;
            }
        }catch (Exception e){
            SolarEngineLogger.error(TAG, "isReportShuntEvent", e);
        }finally {
            SolarEngineUtils.closeCurse(cursor);
        }

        return count > 0;
    }

    public void rcRemoveAll() {
        if (context == null || seDbHelper == null){
            return;
        }

        try {
            synchronized (lockRemoteConfigTable) {
                SQLiteUtils.rcRemoveAll(seDbHelper);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcRemoveAll", e);
        }
    }

    /**
     * Builds the column values from the info and runs the replace-by-name insert under the remote
     * config lock, so a findOne on another thread sees either the old row or the new one.
     */
    public void rcServerInsert(RemoteConfigInfo remoteConfigInfo) {
        if (remoteConfigInfo == null || context == null || seDbHelper == null){
            return;
        }

        try {
            synchronized (lockRemoteConfigTable) {
                ContentValues contentValues = SQLiteUtils.createRemoteConfigContentValues(remoteConfigInfo);
                SQLiteUtils.rcServerInsert(seDbHelper, contentValues);
            }
        } catch (Exception e) {
            SolarEngineLogger.error(TAG, "rcServerInsert", e);
        }
    }

    /**
     * The JVM creates the instance when getInstance first touches this holder class, which gives
     * lazy, thread-safe creation without explicit locking.
     */
    public static final class ClassHolder {
        public static final SeDbManager SOLAR_ENGINE_DATABASE_MANAGER = new SeDbManager();
    }
}
