package com.briritia.notifications.android.dpp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.briritia.notifications.android.dpp.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(Uri uri, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return resolver.insert(uri, values);
    }

    private int count(Uri uri) {
        return Host.count(uri.toString());
    }

    @Test
    public void deletingANotificationRemovesItsActionsAndOptions() {
        Uri notification = insert(Uri.parse(NotificationTable.CONTENT_URI), NotificationTable.TITLE, "Hello");
        Uri actions = Uri.withAppendedPath(notification, NotificationActionTable.TABLE_NAME);
        Uri action = insert(actions, NotificationActionTable.DISPLAY_TEXT, "Open");
        Uri options = Uri.withAppendedPath(action, NotificationActionOptionTable.TABLE_NAME);
        insert(options, NotificationActionOptionTable.NAME, "external");
        assertEquals(1, count(actions));
        assertEquals(1, count(options));

        assertEquals(1, resolver.delete(notification, null, null));

        assertEquals(0, count(Uri.parse(NotificationTable.CONTENT_URI)));
        assertEquals(0, count(actions));
        assertEquals(0, count(options));
    }

    @Test
    public void nestedUrisAreTypedMatchedAndCascade() {
        Uri all = Uri.parse(NotificationTable.CONTENT_URI);
        Uri first = insert(all, NotificationTable.RECEIVED_DATE, "1000");
        Uri second = insert(all, NotificationTable.RECEIVED_DATE, "2000");
        Uri action = insert(Uri.withAppendedPath(second, NotificationActionTable.TABLE_NAME), NotificationActionTable.DISPLAY_TEXT, "A");
        Uri options = Uri.withAppendedPath(action, NotificationActionOptionTable.TABLE_NAME);
        Uri option = insert(options, NotificationActionOptionTable.NAME, "n");

        assertEquals(NotificationTable.CONTENT_TYPE, resolver.getType(all));
        assertEquals(NotificationTable.CONTENT_ITEM_TYPE, resolver.getType(first));
        assertEquals(NotificationActionTable.CONTENT_ITEM_TYPE, resolver.getType(action));
        assertEquals(NotificationActionOptionTable.CONTENT_ITEM_TYPE, resolver.getType(option));
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(Uri.parse("content://" + NotificationProvider.AUTHORITY + "/other")));
        assertThrows(IllegalArgumentException.class, () -> insert(first, NotificationTable.TITLE, "item URIs take no inserts"));

        Cursor newest = resolver.query(all, null, null, null, null);
        newest.moveToFirst();
        assertEquals(2000, newest.getLong(newest.getColumnIndex(NotificationTable.RECEIVED_DATE)));
        newest.close();
        // An action is found only under its own notification.
        String actionId = action.getLastPathSegment();
        assertEquals(0, count(Uri.withAppendedPath(first, NotificationActionTable.TABLE_NAME + "/" + actionId)));
        assertEquals(1, count(Uri.withAppendedPath(second, NotificationActionTable.TABLE_NAME + "/" + actionId)));

        assertEquals(1, resolver.delete(action, null, null));
        assertEquals(0, count(options));
        // Collection updates and deletes keep to the notification or the action in their URI.
        Uri firstActions = Uri.withAppendedPath(first, NotificationActionTable.TABLE_NAME);
        Uri firstOptions = Uri.withAppendedPath(insert(firstActions, NotificationActionTable.DISPLAY_TEXT, "B"), NotificationActionOptionTable.TABLE_NAME);
        insert(firstOptions, NotificationActionOptionTable.NAME, "o");
        Uri secondActions = Uri.withAppendedPath(second, NotificationActionTable.TABLE_NAME);
        insert(Uri.withAppendedPath(insert(secondActions, NotificationActionTable.DISPLAY_TEXT, "C"), NotificationActionOptionTable.TABLE_NAME),
                NotificationActionOptionTable.NAME, "p");
        ContentValues renamed = new ContentValues();
        renamed.put(NotificationActionTable.DISPLAY_TEXT, "D");
        assertEquals(1, resolver.update(firstActions, renamed, null, null));
        assertEquals(1, resolver.delete(firstOptions, null, null));
        assertEquals(1, resolver.delete(firstActions, null, null));
        assertEquals(1, count(secondActions));
        assertEquals(2, resolver.delete(all, null, null));
        assertEquals(0, count(secondActions));
    }
}
