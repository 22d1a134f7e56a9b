/*
 * Static helpers that define and change the table of notification actions, each row tied to a
 * notification through notification_id and carrying a type, data, display text and extra data as
 * text. The provider calls createTable for a new database, upgrade on a version change, and the
 * insert, delete and update helpers for its action URIs. Deletes cascade: removing actions also
 * removes the options whose notification_action_id names them, so the option table must exist
 * whenever these deletes run.
 */
package com.briritia.notifications.android.dpp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationActionTable implements BaseColumns
{
	public static enum ActionType
	{
		GET_URL, POST_URL, PHONE_CALL;
	}

	public static final String TABLE_NAME = "notification_actions";

	public static final String NOTIFICATION_ID = "notification_id";
	public static final String ACTION_TYPE = "action_type";
	public static final String ACTION_DATA = "action_data";
	public static final String DISPLAY_TEXT = "display_text";
	public static final String DEFAULT_SORT_ORDER = "_ID";
	public static final String EXTRA_DATA = "extra_data";

	/**
	 * Identity map of the six exposed columns, used by the provider's query builder to limit
	 * projections.
	 */
	public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.briritia.notification_action";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.briritia.notification_action";

	static
	{
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put(NOTIFICATION_ID, NOTIFICATION_ID);
		PROJECTION_MAP.put(ACTION_TYPE, ACTION_TYPE);
		PROJECTION_MAP.put(ACTION_DATA, ACTION_DATA);
		PROJECTION_MAP.put(DISPLAY_TEXT, DISPLAY_TEXT);
		PROJECTION_MAP.put(EXTRA_DATA, EXTRA_DATA);
	}

	/**
	 * Private so the class is used only through its static members.
	 */
	private NotificationActionTable()
	{
	}

	public static void createTable(SQLiteDatabase db)
	{
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("CREATE TABLE ");
		sqlBuilder.append(TABLE_NAME);
		sqlBuilder.append(" (");

		sqlBuilder.append(_ID);
		sqlBuilder.append(" INTEGER PRIMARY KEY,");

		sqlBuilder.append(NOTIFICATION_ID);
		sqlBuilder.append(" INTEGER,");

		sqlBuilder.append(ACTION_TYPE);
		sqlBuilder.append(" TEXT,");

		sqlBuilder.append(ACTION_DATA);
		sqlBuilder.append(" TEXT,");

		sqlBuilder.append(DISPLAY_TEXT);
		sqlBuilder.append(" TEXT,");

		sqlBuilder.append(EXTRA_DATA);
		sqlBuilder.append(" TEXT);");

		db.execSQL(sqlBuilder.toString());
	}

	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		switch (oldVersion)
		{
		// A database at version 1 gets the extra_data column added; createTable already includes
		// it, so a new database never needs this step.
		case 1:
			StringBuilder sqlBuilder = new StringBuilder();
			sqlBuilder.append("ALTER TABLE ");
			sqlBuilder.append(TABLE_NAME);
			sqlBuilder.append(" ADD COLUMN ");
			sqlBuilder.append(EXTRA_DATA);
			sqlBuilder.append(" TEXT;");

			db.execSQL(sqlBuilder.toString());
		}
	}

	public static void dropTable(SQLiteDatabase db)
	{
		// Drop the table if it exists
		db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME));
	}

	public static long insert(SQLiteDatabase db, ContentValues contentValues)
	{
		ContentValues values = (contentValues != null) ? contentValues : new ContentValues();

		// ACTION_DATA is the null-column hack, so an empty ContentValues still yields a row;
		// returns the new row id or -1 on failure.
		return db.insert(TABLE_NAME, ACTION_DATA, values);
	}

	public static int delete(SQLiteDatabase db, String notificationActionId, String where, String[] whereArgs)
	{
		StringBuilder whereWithNotificationActionId = new StringBuilder();
		// Same shape as the option table: id 5 with where "action_type = ?" gives "_id = 5 AND
		// (action_type = ?)".
		whereWithNotificationActionId.append(String.format("%s = %s", _ID, notificationActionId));

		if (!TextUtils.isEmpty(where))
		{
			whereWithNotificationActionId.append(String.format(" AND (%s)", where));
		}

		int count = db.delete(TABLE_NAME, whereWithNotificationActionId.toString(), whereArgs);

		// Only cascade down if we deleted a record
		if (count > 0)
		{
			// Options are matched by binding the same id string to notification_action_id.
			NotificationActionOptionTable.deleteAll(db, String.format("%s = ?", NotificationActionOptionTable.NOTIFICATION_ACTION_ID),
					new String[] { notificationActionId });
		}

		return count;
	}

	public static int deleteAll(SQLiteDatabase db, String where, String[] whereArgs)
	{
		// First delete dependent records
		Cursor actionCur = db.query(TABLE_NAME, new String[] { _ID }, where, whereArgs, null, null, null);
		// Ids are gathered before the action rows go, because once those rows are deleted their
		// ids can no longer be found to reach the options; each id removes its options in turn.
		while (actionCur.moveToNext())
		{
			String notificationActionId = actionCur.getString(0);
			NotificationActionOptionTable.deleteAll(db, String.format("%s = ?", NotificationActionOptionTable.NOTIFICATION_ACTION_ID),
					new String[] { notificationActionId });
		}
		// The cursor is closed before the action rows are deleted; a null where walks and deletes
		// every action.
		actionCur.close();

		return db.delete(TABLE_NAME, where, whereArgs);
	}

	/**
	 * Updates touch only this table.
	 */
	public static int update(SQLiteDatabase db, String notificationActionId, ContentValues values, String where, String[] whereArgs)
	{
		StringBuilder whereWithNotificationActionId = new StringBuilder();
		whereWithNotificationActionId.append(String.format("%s = %s", _ID, notificationActionId));

		if (!TextUtils.isEmpty(where))
		{
			whereWithNotificationActionId.append(String.format(" AND (%s)", where));
		}

		return db.update(TABLE_NAME, values, whereWithNotificationActionId.toString(), whereArgs);
	}

	public static int updateAll(SQLiteDatabase db, ContentValues values, String where, String[] whereArgs)
	{
		return db.update(TABLE_NAME, values, where, whereArgs);
	}
}
