package com.briritia.notifications.android.dpp;

import static com.briritia.notifications.android.dpp.Host.app;
import static com.briritia.notifications.android.dpp.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.briritia.notifications.android.dpp.provider.NotificationTable;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;

import notifier.NotifierStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that fetching and polling rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void pollingIntervalAndWhenAnAlarmIsSet() {
        PollingManager polling = app().getPollingManager();
        polling.startPolling();
        assertNull("a device with push doesn't poll", Host.alarm());
        Host.withoutPush(() -> {
            prefs().edit().putBoolean(PreferenceKeys.POLLING_ENABLED, false).putString(PreferenceKeys.POLLING_INTERVAL, "5").commit();
            polling.startPolling();
            assertNull("polling is off", Host.alarm());
            polling.startPolling(true);
            assertEquals("stored minutes", 5 * 60 * 1000, Host.alarm().getIntervalMs());
            polling.startPolling(1234, true);
            assertEquals("an interval given in milliseconds", 1234, Host.alarm().getIntervalMs());
        });
    }

    private static Cursor actions(UwnWebService service, String user, String actions) throws Exception {
        Host.stub().queue(user, "{\"subject\":\"S\",\"body\":\"B\",\"actions\":" + actions + "}");
        assertEquals(1, service.getUnreadMessages());
        Cursor note = Host.query(NotificationTable.CONTENT_URI);
        note.moveToFirst();
        return Host.query(NotificationTable.CONTENT_URI + "/" + note.getLong(note.getColumnIndex("_id")) + "/notification_actions");
    }

    @Test
    public void webServiceRepliesAreParsedIntoTheProvider() throws Exception {
        NotifierStub.User user = Host.stub().addUser("ivan", "pw");
        UwnWebService service = app().getWebService();
        assertEquals("signed out, nothing is fetched", 0, service.getUnreadMessages());
        prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).putString(PreferenceKeys.RECIPIENT_ID, user.guid).commit();

        Cursor actions = actions(service, "ivan", "[{\"displayText\":\"Get\",\"uri\":\"http://g\",\"extraData\":\"x\"},"
                + "{\"displayText\":\"Post\",\"uri\":\"http://p\",\"backgroundRequest\":true,\"extraData\":\"x\"},"
                + "{\"displayText\":\"Call\",\"phoneNumber\":\"555\"},{\"displayText\":\"None\"}]");
        String[][] expected = {{"GET_URL", "http://g", null}, {"POST_URL", "http://p", "x"}, {"PHONE_CALL", "555", null}, {null, null, null}};
        for (String[] row : expected) {
            actions.moveToNext();
            assertEquals(row[0], actions.getString(actions.getColumnIndex("action_type")));
            assertEquals(row[1], actions.getString(actions.getColumnIndex("action_data")));
            assertEquals(row[2], actions.getString(actions.getColumnIndex("extra_data")));
        }

        // A message without a subject spoils the reply: none is counted, those before it stay.
        Host.stub().queue("ivan", "{\"subject\":\"Kept\",\"body\":\"B\"}");
        Host.stub().queue("ivan", "{\"body\":\"no subject\"}");
        assertEquals(0, service.getUnreadMessages());
        assertEquals(2, Host.query(NotificationTable.CONTENT_URI).getCount());

        assertFalse("an unknown message", service.markMessageAsRead("no-such-guid"));
        assertTrue(service.refreshKey(null));
        assertEquals("no registration: pull", "ANDROID_C2DM_ID:pullModel", user.key);
    }
}
