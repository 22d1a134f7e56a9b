/*
 * Checks single rules one layer at a time, setting preferences and stub messages directly instead
 * of going through screens. The layers checked are how PollingManager picks its alarm, how
 * web-service replies are parsed into provider rows, how KinitaBridgeUri types and decodes its
 * parameters, which field wins in UwnPostResponse, and how NotificationDetail lays out its
 * buttons. The tests that need a signed-in user write AUTHENTICATED and RECIPIENT_ID from a user
 * added to the stub.
 */
package com.briritia.notifications.android.dpp;

import static com.briritia.notifications.android.dpp.Host.app;
import static com.briritia.notifications.android.dpp.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;

import com.briritia.notifications.android.dpp.activity.NotificationDetail;

import com.briritia.notifications.android.dpp.provider.NotificationTable;
import com.briritia.notifications.android.dpp.webservice.UwnPostResponse;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;
import com.briritia.notifications.android.dpp.webservice.WSUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;

import notifier.NotifierStub;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that fetching, polling, the bridge, post answers and the button layout rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void pollingIntervalAndWhenAnAlarmIsSet() throws Exception {
        PollingManager polling = app().getPollingManager();
        // startPolling() sets no alarm while push is available or while POLLING_ENABLED is false.
        // startPolling(true) sets one anyway and reads POLLING_INTERVAL as minutes ("5" gives
        // 300,000 ms). startPolling(ms, true) takes its interval in milliseconds as it is given.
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

    /**
     * Queues one message with the given actions JSON, expects the fetch to count exactly one new
     * message, and returns the action rows of the newest notification.
     */
    private static Cursor actions(UwnWebService service, String user, String actions) throws Exception {
        Host.stub().queue(user, "{\"subject\":\"S\",\"body\":\"B\",\"actions\":" + actions + "}");
        assertEquals(1, service.getUnreadMessages());
        return Host.query(Host.newest() + "/notification_actions");
    }

    @Test
    public void webServiceRepliesAreParsedIntoTheProvider() throws Exception {
        NotifierStub.User user = Host.stub().addUser("ivan", "pw");
        UwnWebService service = app().getWebService();
        // While signed out, fetching is expected to return 0.
        assertEquals("signed out, nothing is fetched", 0, service.getUnreadMessages());
        prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).putString(PreferenceKeys.RECIPIENT_ID, user.guid).commit();

        Cursor actions = actions(service, "ivan", "[{\"displayText\":\"Get\",\"uri\":\"http://g\",\"extraData\":\"x\"},"
                + "{\"displayText\":\"Post\",\"uri\":\"http://p\",\"backgroundRequest\":true,\"extraData\":\"x\"},"
                + "{\"displayText\":\"Call\",\"phoneNumber\":\"555\"},{\"displayText\":\"None\"}]");
        // A uri without backgroundRequest becomes GET_URL and its extraData "x" is not kept. With
        // backgroundRequest it becomes POST_URL and keeps "x". A phone number becomes PHONE_CALL,
        // and an action with neither a uri nor a phone number leaves all three columns null.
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
        // The two rows are "S", from the first fetch, and "Kept". The reply as a whole counts 0,
        // yet "Kept" is still stored.
        assertEquals(2, Host.count(NotificationTable.CONTENT_URI));

        // An actions value of JSON null gives a message with no action rows.
        assertEquals("actions that are null count as none", 0, actions(service, "ivan", "null").getCount());

        // A reply without a body counts as no reply.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            // Status 204 with a length of -1 sends no body, and makeJsonRequest is expected to
            // return null for it.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        assertNull(WSUtils.makeJsonRequest("http://127.0.0.1:" + noContent.getAddress().getPort() + "/", new ArrayList<>()));
        noContent.stop(0);

        assertFalse("an unknown message", service.markMessageAsRead("no-such-guid"));
        // refreshKey(null) is expected to succeed and to send the key for the pull model.
        assertTrue(service.refreshKey(null));
        assertEquals("no registration: pull", "ANDROID_C2DM_ID:pullModel", user.key);
    }

    @Test
    public void bridgeUrisAreTypedAndTheirParametersDecoded() {
        // The scheme and host match whatever their case, and the %-encoded values are decoded
        // ("%20" becomes a space).
        KinitaBridgeUri upload = new KinitaBridgeUri(Uri.parse("KINITA://MediaUpload?url=http%3A%2F%2Fh%2Fu%3Fa%3D1&x=y%20z"));
        assertEquals(KinitaBridgeUri.KinitaBridgeUriType.KINITA_BRIDGE_URI_TYPE_MEDIA_UPLOAD, upload.getType());
        assertEquals("http://h/u?a=1", upload.getParameters().get("url"));
        assertEquals("y z", upload.getParameters().get("x"));
        assertTrue(new KinitaBridgeUri(Uri.parse("kinita://getmessages")).getParameters().isEmpty());
        // Each pair splits at its first "=", so url keeps its own "?a=b". A name with no "=" and a
        // name with an empty value both map to "".
        KinitaBridgeUri bare = new KinitaBridgeUri(Uri.parse("kinita://openexternal?url=http://h/p?a=b&flag&empty="));
        assertEquals("http://h/p?a=b", bare.getParameters().get("url"));
        assertEquals("", bare.getParameters().get("flag"));
        assertEquals("", bare.getParameters().get("empty"));
        assertFalse(KinitaBridgeUri.isKinitaBridgeUri(Uri.parse("http://h/")));
        // A host that names no known type, or a scheme other than kinita, is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new KinitaBridgeUri(Uri.parse("kinita://unknown")));
        assertThrows(IllegalArgumentException.class, () -> new KinitaBridgeUri(Uri.parse("http://getmessages")));
    }

    @Test
    public void postAnswersPreferUrlThenPhoneThenMessage() throws Exception {
        // When every field is present, displayUrl wins, then phoneCall, then message. "SUCCESS"
        // and "success" are both accepted as status.
        UwnPostResponse all = new UwnPostResponse(new JSONObject("{\"status\":\"SUCCESS\",\"message\":\"m\",\"phoneCall\":\"1\",\"displayUrl\":\"u\"}"));
        assertEquals(UwnPostResponse.UwnPostResponseType.UWN_POST_RESPONSE_TYPE_URL, all.getType());
        assertEquals("u", all.getValue());
        UwnPostResponse phone = new UwnPostResponse(new JSONObject("{\"status\":\"success\",\"message\":\"m\",\"phoneCall\":\"1\"}"));
        assertEquals(UwnPostResponse.UwnPostResponseType.UWN_POST_RESPONSE_TYPE_PHONE_NUMBER, phone.getType());
        // A message nested under "data" is not read, so the response type is EMPTY; a status of
        // "error" throws.
        UwnPostResponse nested = new UwnPostResponse(new JSONObject("{\"status\":\"success\",\"data\":{\"message\":\"m\"}}"));
        assertEquals(UwnPostResponse.UwnPostResponseType.UWN_POST_RESPONSE_TYPE_EMPTY, nested.getType());
        assertThrows(IllegalArgumentException.class, () -> new UwnPostResponse(new JSONObject("{\"status\":\"error\",\"message\":\"m\"}")));
    }

    @Test
    public void aButtonBeforeALongOneTakesTheFullWidth() throws Exception {
        NotifierStub.User user = Host.stub().addUser("lena", "pw");
        prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).putString(PreferenceKeys.RECIPIENT_ID, user.guid).commit();
        // Here the key is "longButton" with the value "yes", while MessagesTest uses "longbutton"
        // with "true"; both make a long button.
        actions(app().getWebService(), "lena", "[{\"displayText\":\"A\",\"uri\":\"http://a\"},"
                + "{\"displayText\":\"B\",\"uri\":\"http://b\",\"options\":{\"longButton\":\"yes\"}},"
                + "{\"displayText\":\"C\",\"uri\":\"http://c\"},{\"displayText\":\"D\",\"uri\":\"http://d\"}]");
        Uri uri = Uri.parse(Host.newest());
        ViewGroup panel = Robolectric.buildActivity(NotificationDetail.class, new Intent().setData(uri)).setup().get()
                .findViewById(R.id.buttonPanel);

        // A stands alone because the next button is long, and B, being long, takes the full width.
        // C and D then share one row, giving three children in all.
        assertEquals(3, panel.getChildCount());
        assertEquals("A", ((Button) panel.getChildAt(0)).getText().toString());
        assertEquals("B", ((Button) panel.getChildAt(1)).getText().toString());
        assertEquals(2, ((ViewGroup) panel.getChildAt(2)).getChildCount());
    }
}
