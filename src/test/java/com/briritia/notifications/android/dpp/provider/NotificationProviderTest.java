package com.briritia.notifications.android.dpp.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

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
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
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
}
