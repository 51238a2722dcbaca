/*
 * Stores call records in the local SQLite table call_data_table, reached through LocalDatabase's
 * helper. createCallData turns call flags into a CallData with integer fields. insertCall stores
 * that record unless it belongs to the signed-in user, and the row id it returns is the key that
 * updateCall and deleteCall take. queryCallsForUser selects one user's rows with the rowid exposed
 * as rowID, and getCallsForUser maps those rows through cursorToCallData into a list.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvivia.aroundme.OtherClasses.DataTypes.CallData;
import com.welvivia.aroundme.TabbedActivity;
import com.welvivia.aroundme.data.LocalDatabase;

import java.util.ArrayList;

public class CallDataStore {

    /**
     * Returns -1, the same value SQLiteDatabase.insert gives on failure, without writing anything
     * when the call's userid equals the current user's getUid(). callData.userid must not be null.
     * call_duration is not part of the insert.
     */
    public static long insertCall(Context context, CallData callData) {
        if (callData.userid.equals(TabbedActivity.getFirebaseUser().getUid())) {
            // Call should not be inserted in the database.
            return -1;
        }
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("call_userid", callData.userid);
        values.put("call_type", callData.type);
        values.put("call_timestamp", callData.timestamp);
        values.put("call_status", callData.call_status);
        values.put("call_isoffering", callData.call_isoffering);

        // On success the result is the new row's rowid, the value later passed to updateCall or
        // deleteCall.
        return db.insert("call_data_table", null, values);
    }

    public static CallData createCallData(
            final String uid,
            final boolean isOffering,
            final boolean isVideo,
            final Long timestamp
    ) {
        CallData callData = new CallData();
        // The flags are stored as 1 or 0. An outgoing video call (isOffering true, isVideo true)
        // gives call_isoffering 1, type 1 and call_status 0. An incoming voice call gives 0, 0 and
        // 1.
        callData.call_isoffering = isOffering ? 1 : 0;
        callData.userid = uid;
        callData.type = isVideo ? 1 : 0;
        // A null timestamp falls back to the current wall-clock time in milliseconds.
        callData.timestamp = (timestamp != null ? timestamp : System.currentTimeMillis());
        callData.call_status = !isOffering ? 1 : 0;
        // The duration starts at 0 and is only changed later through updateCall.
        callData.call_duration = 0;

        return callData;
    }

    public static CallData cursorToCallData(Cursor cursor) {
        CallData callData = new CallData();

        // The rowID alias exists only in cursors built by queryCallsForUser. For other cursors
        // getColumnIndexOrThrow throws, the exception is swallowed, and sl keeps its default.
        try {
            callData.sl = cursor.getLong(cursor.getColumnIndexOrThrow("rowID"));
        } catch (Exception ex) {
        }

        // These columns have no catch, so a cursor that lacks any of them makes this method throw
        // IllegalArgumentException.
        callData.userid = cursor.getString(cursor.getColumnIndexOrThrow("call_userid"));
        callData.type = cursor.getInt(cursor.getColumnIndexOrThrow("call_type"));
        callData.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("call_timestamp"));
        callData.call_duration = cursor.getLong(cursor.getColumnIndexOrThrow("call_duration"));
        callData.call_status = cursor.getInt(cursor.getColumnIndexOrThrow("call_status"));
        callData.call_isoffering = cursor.getInt(cursor.getColumnIndexOrThrow("call_isoffering"));

        return callData;
    }

    public static ArrayList<CallData> getCallsForUser(Context context, String uid) {
        Cursor cursor;
        cursor = queryCallsForUser(context, uid);

        ArrayList<CallData> callDatas = new ArrayList<>();
        try {
            // The cursor starts before the first row, so an empty result gives an empty list. The
            // finally block closes the cursor even when mapping a row throws.
            while (cursor.moveToNext()) {
                callDatas.add(cursorToCallData(cursor));
            }
        } finally {
            cursor.close();
        }
        return callDatas;
    }

    public static Cursor queryCallsForUser(Context context, String uid) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        // SELECT * does not return SQLite's implicit rowid, so it is requested first under the
        // alias rowID that cursorToCallData reads. No order is given, so rows come back in
        // whatever order SQLite returns.
        return db.query(
                "call_data_table",
                new String[]{
                        "call_data_table.rowid AS rowID",
                        "*",
                },
                "call_userid =?",
                new String[]{String.valueOf(uid)},
                null,
                null,
                null,
                null
        );
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has that rowid.
     */
    public static int deleteCall(Context context, long rowid) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        return db.delete(
                "call_data_table",   // table
                "call_data_table.rowid =?",
                new String[]{String.valueOf(rowid)}
        );
    }

    /**
     * Removes every row for the user and returns how many were deleted.
     */
    public static int deleteCallsForUser(Context context, String uid) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getWritableDatabase();
        return db.delete(
                "call_data_table",   // table
                "call_data_table.call_userid =? ",
                new String[]{uid}
        );
    }

    /**
     * Only the non-null arguments are written, so a null leaves that column as it was. At least
     * one argument must be non-null, because SQLiteDatabase.update throws IllegalArgumentException
     * on empty values. Returns the number of rows changed.
     */
    static int updateCall(Context context, long rowid, Integer status, Long duration) {
        SQLiteDatabase db = LocalDatabase.getHelper(context).getReadableDatabase();
        ContentValues values = new ContentValues();
        if (status != null) {
            values.put("call_status", status);
        }
        if (duration != null) {
            values.put("call_duration", duration);
        }
        return db.update("call_data_table", values, "rowid =?", new String[]{String.valueOf(rowid)});
    }
}
