/*
 * Static helpers that define and change the table of options, which are name and value text pairs
 * each tied to a notification action through notification_action_id. The provider's database
 * helper calls createTable for a new database and upgrade on a version change, and the provider
 * routes its inserts, deletes and updates here. The id-based delete and update build an "_id =
 * <id>" clause and AND the caller's where onto it in parentheses, while the All variants pass
 * where through unchanged.
 */
package com.briritia.notifications.android.dpp.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class NotificationActionOptionTable implements BaseColumns
{
	public static final String TABLE_NAME = "notification_action_options";
	
	public static final String NOTIFICATION_ACTION_ID = "notification_action_id";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String DEFAULT_SORT_ORDER = "_ID";
	/**
	 * Maps each exposed column to itself; the provider hands it to SQLiteQueryBuilder, which then
	 * accepts only these four names in a projection.
	 */
	public static final Map<String, String> PROJECTION_MAP = new HashMap<String, String>();
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.briritia.notification_action_option";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.briritia.notification_action_option";

	static
	{
		PROJECTION_MAP.put(_ID, _ID);
		PROJECTION_MAP.put(NOTIFICATION_ACTION_ID, NOTIFICATION_ACTION_ID);
		PROJECTION_MAP.put(NAME, NAME);
		PROJECTION_MAP.put(VALUE, VALUE);
	}
	
	public static void createTable(SQLiteDatabase db)
	{
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("CREATE TABLE ");
		sqlBuilder.append(TABLE_NAME);
		sqlBuilder.append(" (");

		sqlBuilder.append(_ID);
		sqlBuilder.append(" INTEGER PRIMARY KEY,");

		sqlBuilder.append(NOTIFICATION_ACTION_ID);
		sqlBuilder.append(" INTEGER,");

		sqlBuilder.append(NAME);
		sqlBuilder.append(" TEXT,");

		sqlBuilder.append(VALUE);
		sqlBuilder.append(" TEXT");

		sqlBuilder.append(");");

		db.execSQL(sqlBuilder.toString());
	}

	public static void dropTable(SQLiteDatabase db)
	{
		//Drop the table if it exists
		db.execSQL(String.format("DROP TABLE IF EXISTS %s;", TABLE_NAME));
	}
	
	/**
	 * Only an old version of 1 does anything, and then the whole table is created with all its
	 * columns; any other old version leaves the schema as it is.
	 */
	public static void upgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		switch(oldVersion)
		{
		//Deliberately not breaking here. Each version needs to run through each
		//step to upgrade to the next version. Eventually it get's to the
		//current version.
		case 1:
			createTable(db);
		}
	}
	
	public static long insert(SQLiteDatabase db, ContentValues contentValues)
	{
		ContentValues values = (contentValues != null) ? contentValues : new ContentValues();
		
		// VALUE is the null-column hack, so an empty ContentValues still inserts a row with value
		// NULL; the result is the new row id, or -1 when the insert fails.
		return db.insert(TABLE_NAME, VALUE, values);
	}

	public static int delete(SQLiteDatabase db, String notificationActionOptionId, String where, String[] whereArgs)
	{
		StringBuilder whereWithOptionId = new StringBuilder();
		// The id is written straight into the SQL text and whereArgs bind only the caller's
		// placeholders; for id 7 and where "name = ?" the clause is "_id = 7 AND (name = ?)".
		whereWithOptionId.append(String.format("%s = %s", _ID, notificationActionOptionId));

		if( !TextUtils.isEmpty(where) )
		{
			whereWithOptionId.append(String.format(" AND (%s)", where));
		}
		
		return db.delete(TABLE_NAME, whereWithOptionId.toString(), whereArgs);
	}

	/**
	 * Removes matching rows in this table only, and a null where removes every option.
	 */
	public static int deleteAll(SQLiteDatabase db, String where, String[] whereArgs)
	{
		return db.delete(TABLE_NAME, where, whereArgs);
	}
	
	public static int update(SQLiteDatabase db, String notificationActionOptionId, ContentValues values, String where, String[] whereArgs)
	{
		StringBuilder whereWithOptionId = new StringBuilder();
		whereWithOptionId.append(String.format("%s = %s", _ID, notificationActionOptionId));

		if( !TextUtils.isEmpty(where) )
		{
			whereWithOptionId.append(String.format(" AND (%s)", where));
		}

		return db.update(TABLE_NAME, values, whereWithOptionId.toString(), whereArgs);
	}

	public static int updateAll(SQLiteDatabase db, ContentValues values, String where, String[] whereArgs)
	{
		return db.update(TABLE_NAME, values, where, whereArgs);
	}
}
