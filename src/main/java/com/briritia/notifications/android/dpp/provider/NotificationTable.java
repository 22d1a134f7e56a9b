/*
 * Defines the notifications table schema and static helpers that create, drop, insert, update and
 * delete its rows. The single-row delete and update put an _id test before any caller WHERE clause
 * and bind the id first through prependArg. Both delete helpers also call
 * NotificationActionTable.deleteAll: the single-row one filters on notification_id, and the bulk
 * one passes its own clause through.
 */
package com.briritia.notifications.android.dpp.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class NotificationTable implements BaseColumns {
    private NotificationTable() {
    }

    public static final String TABLE_NAME = "notifications";

    public static final String CONTENT_URI = "content://com.briritia.notifications.provider.dpp/notifications";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.briritia.notification";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.briritia.notification";

    public static final String TITLE = "title";
    public static final String BODY = "body";
    public static final String READ = "is_read";
    public static final String RECEIVED_DATE = "received";
    public static final String MESSAGE_GUID = "message_guid";

    /**
     * Newest first by received time.
     */
    public static final String DEFAULT_SORT_ORDER = RECEIVED_DATE + " DESC";

    // maps each projected column name to its column in the table
    public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();

    static {
        PROJECTION_MAP.put(_ID, _ID);
        PROJECTION_MAP.put(TITLE, TITLE);
        PROJECTION_MAP.put(BODY, BODY);
        PROJECTION_MAP.put(READ, READ);
        PROJECTION_MAP.put(RECEIVED_DATE, RECEIVED_DATE);
        PROJECTION_MAP.put(MESSAGE_GUID, MESSAGE_GUID);
    }

    /**
     * Runs CREATE TABLE notifications (_id INTEGER PRIMARY KEY,title TEXT,body TEXT,is_read
     * INTEGER,received INTEGER,message_guid TEXT); without IF NOT EXISTS it fails when the table
     * is already there, so dropTable must come first when recreating.
     */
    public static void createTable(SQLiteDatabase db) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("CREATE TABLE ");
        sqlBuilder.append(TABLE_NAME);
        sqlBuilder.append(" (");
        sqlBuilder.append(_ID);
        sqlBuilder.append(" INTEGER PRIMARY KEY,");
        sqlBuilder.append(TITLE);
        sqlBuilder.append(" TEXT,");
        sqlBuilder.append(BODY);
        sqlBuilder.append(" TEXT,");
        sqlBuilder.append(READ);
        sqlBuilder.append(" INTEGER,");
        sqlBuilder.append(RECEIVED_DATE);
        sqlBuilder.append(" INTEGER,");
        sqlBuilder.append(MESSAGE_GUID);
        sqlBuilder.append(" TEXT").append(");");

        db.execSQL(sqlBuilder.toString());
    }

    public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME));
    }

    public static long insert(SQLiteDatabase db, ContentValues contentValues) {
        // BODY is the null-column hack, so null or empty values still insert a row with body NULL.
        // The result is the new row id, or -1 on failure.
        return db.insert(TABLE_NAME, BODY, contentValues != null ? contentValues : new ContentValues());
    }

    public static int delete(SQLiteDatabase db, String notificationId, String where, String[] whereArgs) {
        StringBuilder whereWithNotificationId = new StringBuilder();
        // The parentheses keep an OR in the caller's clause from widening the match past this id.
        // For example, id "7" with where "is_read = ?" and args ["1"] gives "_id = ? AND (is_read
        // = ?)" bound to ["7","1"].
        whereWithNotificationId.append(String.format("%s = ?", _ID));

        if (!TextUtils.isEmpty(where)) {
            whereWithNotificationId.append(String.format(" AND (%s)", where));
        }

        int count = db.delete(TABLE_NAME, whereWithNotificationId.toString(), prependArg(notificationId, whereArgs));
        // Action rows are removed only if a notification row was actually deleted.
        if (count > 0) {
            NotificationActionTable.deleteAll(db, String.format("%s = ?", "notification_id"), new String[]{notificationId});
        }

        return count;
    }

    public static int deleteAll(SQLiteDatabase db, String where, String[] whereArgs) {
        // The same clause and arguments are applied to the action table first, so any column they
        // name must exist in both tables.
        NotificationActionTable.deleteAll(db, where, whereArgs);

        return db.delete(TABLE_NAME, where, whereArgs);
    }

    public static int update(SQLiteDatabase db, String notificationId, ContentValues values,
                             String where, String[] whereArgs) {
        StringBuilder whereWithNotificationId = new StringBuilder();
        whereWithNotificationId.append(String.format("%s = ?", _ID));

        if (!TextUtils.isEmpty(where)) {
            whereWithNotificationId.append(String.format(" AND (%s)", where));
        }

        return db.update(TABLE_NAME,
                values, whereWithNotificationId.toString(), prependArg(notificationId, whereArgs));
    }

    /**
     * A null rest gives a one-element array; "5" with ["a","b"] gives ["5","a","b"].
     */
    private static String[] prependArg(String first, String[] rest) {
        if (rest == null) {
            return new String[]{first};
        }
        String[] args = new String[rest.length + 1];
        args[0] = first;
        System.arraycopy(rest, 0, args, 1, rest.length);
        return args;
    }

    public static int updateAll(SQLiteDatabase db, ContentValues  values,
                             String where, String[] whereArgs) {
        // No id is added here, so a null where updates every row.
        return db.update(TABLE_NAME,
                values, where, whereArgs);
    }
}
