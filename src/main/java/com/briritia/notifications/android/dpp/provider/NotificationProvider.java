/*
 * Serves notifications, their actions and each action's options from one SQLite database through
 * nested content URIs. The static UriMatcher turns a URI into one of six codes, one collection and
 * one item shape per table; every operation switches on that code, takes parent and row ids from
 * fixed path segments, and hands off to the table helper classes. The DatabaseHelper opens the
 * database lazily, creating all three tables on first use and letting each table upgrade itself on
 * a version change. Writes notify the content resolver, and query cursors register on the URI they
 * were asked for so they refresh on those notifications.
 */
package com.briritia.notifications.android.dpp.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.List;

public class NotificationProvider extends ContentProvider
{
	/**
	 * Same string as ConfigConstants.PROVIDER_AUTHORITY; the matcher below accepts only URIs with
	 * this authority.
	 */
	public static final String AUTHORITY = "com.briritia.notifications.provider.dpp";
	
	private static final String DATABASE_NAME = "notifications.db";
	/**
	 * Raising this makes onUpgrade run with the stored version as oldVersion; the action and
	 * option helpers act only when oldVersion is 1.
	 */
	private static final int DATABASE_VERSION = 2;

    private static final int NOTIFICATIONS_URI = 1;
    private static final int NOTIFICATION_URI = 2;
	private static final int NOTIFICATION_ACTIONS_URI = 3;
	private static final int NOTIFICATION_ACTION_URI = 4;
	private static final int NOTIFICATION_ACTION_OPTIONS_URI = 5;
	private static final int NOTIFICATION_ACTION_OPTION_URI = 6;

    /**
     * Each # matches only digits, so the id segments read below are numeric whenever a code
     * matches and are placed into SQL text as they are.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static
    {
        uriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS_URI);
        uriMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATION_URI);

		// Segments index the same way for all nested shapes:
		// notifications/4/notification_actions/9/notification_action_options/2 has notification id
		// 4 at segment 1, action id 9 at segment 3 and option id 2 at segment 5.
		uriMatcher.addURI(
				AUTHORITY, String.format("%s/#/%s", "notifications", NotificationActionTable.TABLE_NAME),
				NOTIFICATION_ACTIONS_URI
		);
		uriMatcher.addURI(
				AUTHORITY, String.format("%s/#/%s/#", "notifications", NotificationActionTable.TABLE_NAME),
				NOTIFICATION_ACTION_URI
		);

		uriMatcher.addURI(
				AUTHORITY, String.format("%s/#/%s/#/%s", "notifications", NotificationActionTable.TABLE_NAME, NotificationActionOptionTable.TABLE_NAME),
				NOTIFICATION_ACTION_OPTIONS_URI
		);
		uriMatcher.addURI(
				AUTHORITY, String.format("%s/#/%s/#/%s/#", "notifications", NotificationActionTable.TABLE_NAME, NotificationActionOptionTable.TABLE_NAME),
				NOTIFICATION_ACTION_OPTION_URI
		);
    }

	private DatabaseHelper dbHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs only when the database file does not yet exist; the three tables are created in
         * this order inside the helper's transaction.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
        	NotificationTable.createTable(db);
			NotificationActionTable.createTable(db);
			NotificationActionOptionTable.createTable(db);
        }

        /**
         * Each table decides from oldVersion what to change; going from 1 to 2, the action table
         * gains extra_data and the option table is created.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        	NotificationTable.upgrade(db, oldVersion, newVersion);
			NotificationActionTable.upgrade(db, oldVersion, newVersion);
			NotificationActionOptionTable.upgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate()
    {
        // Only builds the helper; the database file is opened or created on the first
        // getReadableDatabase or getWritableDatabase call.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        String contentType;
        // Collection shapes return dir types and item shapes item types; an unmatched URI throws.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS_URI:
            	contentType = "vnd.android.cursor.dir/vnd.briritia.notification";
                break;
            case NOTIFICATION_URI:
            	contentType = "vnd.android.cursor.item/vnd.briritia.notification";
                break;
			case NOTIFICATION_ACTIONS_URI:
				contentType = NotificationActionTable.CONTENT_TYPE;
				break;
			case NOTIFICATION_ACTION_URI:
				contentType = NotificationActionTable.CONTENT_ITEM_TYPE;
				break;
			case NOTIFICATION_ACTION_OPTIONS_URI:
				contentType = NotificationActionOptionTable.CONTENT_TYPE;
				break;
			case NOTIFICATION_ACTION_OPTION_URI:
				contentType = NotificationActionOptionTable.CONTENT_ITEM_TYPE;
				break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return contentType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
    	Uri insertedUri = null;
    	long rowId = -1;
    		
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
       	
        // Only the three collection shapes accept inserts; any item URI falls to the default and
        // throws.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS_URI:
            	rowId = NotificationTable.insert(db, contentValues);
                break;        
			case NOTIFICATION_ACTIONS_URI:
				// When the caller leaves out the parent link it is taken from the URI, the
				// notification id at segment 1 for actions.
				if( !contentValues.containsKey(NotificationActionTable.NOTIFICATION_ID) )
				{
					contentValues.put(NotificationActionTable.NOTIFICATION_ID, Long.valueOf(uri.getPathSegments().get(1)));
				}
            	rowId = NotificationActionTable.insert(db, contentValues);
				break;
			case NOTIFICATION_ACTION_OPTIONS_URI:
				// Options likewise take their action id from segment 3; a value already in
				// contentValues wins over the URI.
				if( !contentValues.containsKey(NotificationActionOptionTable.NOTIFICATION_ACTION_ID) )
				{
					contentValues.put(NotificationActionOptionTable.NOTIFICATION_ACTION_ID, Long.valueOf(uri.getPathSegments().get(3)));
				}
            	rowId = NotificationActionOptionTable.insert(db, contentValues);
				break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // SQLiteDatabase.insert reports failure as -1, which is turned into an SQLException here.
        if ( rowId < 0 )
        {
            throw new SQLException("Failed to insert row into " + uri);
        }
        else
        {
        	insertedUri = Uri.withAppendedPath(uri, String.format("/%d", rowId));
            // Only the new row's URI is notified; observers of the collection URI hear it when
            // they registered for descendants.
            getContext().getContentResolver().notifyChange(insertedUri, null);
        }
        
        return insertedUri;
    }

    @Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // Each case fixes the table, the projection map and any constraint from the URI;
        // SQLiteQueryBuilder ANDs the caller's selection onto what appendWhere added.
        switch (uriMatcher.match(uri))
        {
            case NOTIFICATIONS_URI:
                qb.setTables("notifications");
                qb.setProjectionMap(NotificationTable.PROJECTION_MAP);

                // Notifications default to newest first by their received column; actions and
                // options default to _ID order.
                if ( TextUtils.isEmpty(sortOrder) )
                {
                    sortOrder = "received DESC";
                }

                break;
            case NOTIFICATION_URI:
                qb.setTables("notifications");
                qb.setProjectionMap(NotificationTable.PROJECTION_MAP);

                qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));

                if ( TextUtils.isEmpty(sortOrder) )
                {
                    sortOrder = "received DESC";
                }

                break;
			case NOTIFICATION_ACTIONS_URI:
				qb.setTables(NotificationActionTable.TABLE_NAME);
				qb.setProjectionMap(NotificationActionTable.PROJECTION_MAP);

				qb.appendWhere(String.format("%s = %s", NotificationActionTable.NOTIFICATION_ID, uri.getPathSegments().get(1)));

				if ( TextUtils.isEmpty(sortOrder) )
				{
					sortOrder = NotificationActionTable.DEFAULT_SORT_ORDER;
				}

				break;
			case NOTIFICATION_ACTION_URI:
				qb.setTables(NotificationActionTable.TABLE_NAME);
				qb.setProjectionMap(NotificationActionTable.PROJECTION_MAP);

				List<String> pathSegments = uri.getPathSegments();
				// Both ids must match, so an action id under a different notification id returns
				// an empty cursor.
				qb.appendWhere(String.format("%s = %s AND %s = %s", NotificationActionTable.NOTIFICATION_ID, pathSegments.get(1), NotificationActionTable._ID, pathSegments.get(3)));

				if ( TextUtils.isEmpty(sortOrder) )
				{
					sortOrder = NotificationActionTable.DEFAULT_SORT_ORDER;
				}

				break;
			case NOTIFICATION_ACTION_OPTIONS_URI:
				qb.setTables(NotificationActionOptionTable.TABLE_NAME);
				qb.setProjectionMap(NotificationActionOptionTable.PROJECTION_MAP);

				pathSegments = uri.getPathSegments();
				// Only the action id at segment 3 filters options; the notification id at segment
				// 1 is not part of the condition.
				qb.appendWhere(String.format("%s = %s", NotificationActionOptionTable.NOTIFICATION_ACTION_ID, pathSegments.get(3)));

				if ( TextUtils.isEmpty(sortOrder) )
				{
					sortOrder = NotificationActionOptionTable.DEFAULT_SORT_ORDER;
				}

				break;
			case NOTIFICATION_ACTION_OPTION_URI:
				qb.setTables(NotificationActionOptionTable.TABLE_NAME);
				qb.setProjectionMap(NotificationActionOptionTable.PROJECTION_MAP);

				pathSegments = uri.getPathSegments();
				qb.appendWhere(String.format("%s = %s AND %s = %s", NotificationActionOptionTable.NOTIFICATION_ACTION_ID, pathSegments.get(3), NotificationActionOptionTable._ID, pathSegments.get(5)));

				if ( TextUtils.isEmpty(sortOrder) )
				{
					sortOrder = NotificationActionOptionTable.DEFAULT_SORT_ORDER;
				}

				break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Get the database and run the query
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        
        // No grouping or having clause; the projection is checked against the map set above.
        Cursor cur = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        cur.setNotificationUri(getContext().getContentResolver(), uri);

        //Make sure we return the cursor so that we can iterate over its data
        return cur;
    }

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		// Item shapes pass the id from their last segment to the table's delete; for actions and
		// options the notification id in the URI is not checked.
		int count = 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri))
		{
			case NOTIFICATION_URI:
				String notificationId = uri.getPathSegments().get(1);
				count = NotificationTable.delete(db, notificationId, where, whereArgs);
				break;
			// Collection deletes under a parent keep to the parent's id in the URI, ANDed with where.
			case NOTIFICATIONS_URI:
				count = NotificationTable.deleteAll(db, where, whereArgs);
				break;
			case NOTIFICATION_ACTION_URI:
				String notificationActionId = uri.getPathSegments().get(3);
				count = NotificationActionTable.delete(db, notificationActionId, where, whereArgs);
				break;
			case NOTIFICATION_ACTIONS_URI:
				count = NotificationActionTable.deleteAll(db, whereWithParentId(uri, NotificationActionTable.NOTIFICATION_ID, 1, where), whereArgs);
				break;
			case NOTIFICATION_ACTION_OPTION_URI:
				String notificationActionOptionId = uri.getPathSegments().get(5);
				count = NotificationActionOptionTable.delete(db, notificationActionOptionId, where, whereArgs);
				break;
			case NOTIFICATION_ACTION_OPTIONS_URI:
				count = NotificationActionOptionTable.deleteAll(db, whereWithParentId(uri, NotificationActionOptionTable.NOTIFICATION_ACTION_ID, 3, where), whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Notifies even when nothing was deleted, unlike update.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * The parent id at the path segment, which the matcher holds to digits, ANDed with where as
	 * query does.
	 */
	private static String whereWithParentId(Uri uri, String column, int segment, String where)
	{
		// For notifications/4/notification_actions, column notification_id, segment 1 and where
		// "display_text = ?", the result is "notification_id = 4 AND (display_text = ?)"; an empty
		// where leaves just the parent clause.
		String parentWhere = String.format("%s = %s", column, uri.getPathSegments().get(segment));
		return TextUtils.isEmpty(where) ? parentWhere : String.format("%s AND (%s)", parentWhere, where);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		// Routing matches delete, and observers are notified only when at least one row changed.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;

		switch (uriMatcher.match(uri))
		{
			case NOTIFICATION_URI:
				String notificationId = uri.getPathSegments().get(1);
				count = NotificationTable.update(db, notificationId, values, where, whereArgs);
				break;
			// As with delete, collection updates under a parent keep to the parent's id in the URI.
			case NOTIFICATIONS_URI:
				count = NotificationTable.updateAll(db, values, where, whereArgs);
				break;
			case NOTIFICATION_ACTION_URI:
				String notificationActionId = uri.getPathSegments().get(3);
				count = NotificationActionTable.update(db, notificationActionId, values, where, whereArgs);
				break;
			case NOTIFICATION_ACTIONS_URI:
				count = NotificationActionTable.updateAll(db, values, whereWithParentId(uri, NotificationActionTable.NOTIFICATION_ID, 1, where), whereArgs);
				break;
			case NOTIFICATION_ACTION_OPTION_URI:
				String notificationActionOptionId = uri.getPathSegments().get(5);
				count = NotificationActionOptionTable.update(db, notificationActionOptionId, values, where, whereArgs);
				break;
			case NOTIFICATION_ACTION_OPTIONS_URI:
				count = NotificationActionOptionTable.updateAll(db, values, whereWithParentId(uri, NotificationActionOptionTable.NOTIFICATION_ACTION_ID, 3, where), whereArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		if( count > 0 )
		{
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return count;
	}
}
