/*
 * Stand-in for the analytics SDK's database helpers: SQLiteDatabase's own transaction calls.
 */
package com.reyun.solar.engine.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class SolarEngineUtils {

    private SolarEngineUtils() {
    }

    public static boolean isDatabaseUnAvailable(SQLiteDatabase database) {
        return database == null || !database.isOpen();
    }

    public static void beginTransaction(SQLiteDatabase database) {
        database.beginTransaction();
    }

    public static void transactionSuccess(SQLiteDatabase database) {
        database.setTransactionSuccessful();
    }

    public static void endTransaction(SQLiteDatabase database) {
        database.endTransaction();
    }

    public static void closeCurse(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
