/*
 * Drives the app end to end under Robolectric. Messages queued for a user on the notifier stub
 * reach the notification provider by four routes: an alarm-driven poll, a push broadcast, a menu
 * refresh or a direct web-service call. The tests then check the stored rows, the alerts, the
 * list, the detail screen, the settings and the menus. Host holds the shared steps: signing a user
 * in, reading the current alarm, idling loopers, querying rows and pressing dialog buttons. Tests
 * that must poll rather than rely on push run inside Host.withoutPush, and tests that open screens
 * set the preferences they need before building any activity.
 */
package com.briritia.notifications.android.dpp;

import static com.briritia.notifications.android.dpp.Host.app;
import static com.briritia.notifications.android.dpp.Host.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briritia.notifications.android.dpp.activity.MainActivity;
import com.briritia.notifications.android.dpp.activity.NotificationDetail;
import com.briritia.notifications.android.dpp.activity.NotificationList;
import com.briritia.notifications.android.dpp.activity.Settings;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;
import com.briritia.notifications.android.dpp.provider.NotificationTable;

import java.util.concurrent.TimeUnit;

import notifier.NotifierStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Added as the category of the C2DM broadcasts below; the tests expect the app to act on
     * broadcasts that carry it.
     */
    private static final String PACKAGE = "com.briritia.notifications.android.dpp";

    /** A message with one action that has one option. */
    private static String message(String subject) throws Exception {
        // Builds the JSON for one message whose single action is a background request with one
        // option. The polling test expects it to be stored as one POST_URL action row with
        // extra_data "meeting", holding one option row named textEntry with the value "Your
        // answer".
        return "{\"subject\":\"" + subject + "\",\"body\":\"Room 4 at noon\",\"actions\":[{\"displayText\":\"Answer\",\"uri\":\""
                + Host.stub().root + "/respond\",\"backgroundRequest\":true,\"extraData\":\"meeting\",\"options\":{\"textEntry\":\"Your answer\"}}]}";
    }

    /**
     * Switching to tab index 1 comes first so that the tab host has started the Notifications
     * activity through the LocalActivityManager before it is looked up by that id.
     */
    private static NotificationList notificationsTab(MainActivity main) {
        main.getTabHost().setCurrentTab(1);
        return (NotificationList) main.getLocalActivityManager().getActivity("Notifications");
    }

    /**
     * Creates and then prepares the menu, as the framework would, so that items set in either step
     * are present. The tests pick items by id, and their assertions show that 1 opens About, 2
     * refreshes and 3 deletes everything.
     */
    private static RoboMenu optionsMenu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void pollingFetchesAndStoresMessagesWithActionsAndOptions() throws Exception {
        Host.withoutPush(() -> {
            Host.signedIn("dora");
            // Signing in without push is expected to set a repeating alarm every hour: 60 * 60 *
            // 1000 = 3,600,000 ms.
            assertEquals(60 * 60 * 1000, Host.alarm().getIntervalMs());
            Host.stub().queue("dora", message("Meeting"));

            // Sending the alarm's PendingIntent triggers what the alarm would; Host.handOver
            // follows before any row is read.
            Host.alarm().operation.send();
            Host.handOver();

            // Host.newest() is the uri of the newest notification row. Its actions sit under it at
            // /notification_actions, and each action's options sit under
            // /notification_actions/<action _id>/notification_action_options.
            Cursor note = Host.query(Host.newest());
            note.moveToFirst();
            assertEquals("Meeting", note.getString(note.getColumnIndex(NotificationTable.TITLE)));
            String action = Host.newest() + "/notification_actions";
            Cursor actions = Host.query(action);
            actions.moveToFirst();
            // POST_URL follows from backgroundRequest being true in message(); RulesTest shows
            // that the same uri without it is stored as GET_URL.
            assertEquals("POST_URL", actions.getString(actions.getColumnIndex("action_type")));
            assertEquals("meeting", actions.getString(actions.getColumnIndex("extra_data")));
            Cursor options = Host.query(action + "/" + actions.getLong(actions.getColumnIndex("_id")) + "/notification_action_options");
            options.moveToFirst();
            assertEquals("textEntry", options.getString(options.getColumnIndex("name")));
            assertEquals("Your answer", options.getString(options.getColumnIndex("value")));
        });
    }

    @Test
    public void pushRegistersFetchesAndSignsInWithTheRegistration() throws Exception {
        // Signing in while push is available starts a C2DM REGISTER service intent. It is aimed at
        // the Google services package and carries the sender id and an "app" parcelable.
        NotifierStub.User erin = Host.signedIn("erin");
        Intent register = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals(ConfigConstants.SENDER_GOOGLE_ID, register.getStringExtra("sender"));
        assertNotNull(register.getParcelableExtra("app"));

        // The registration id is expected to reach the stub as "ANDROID_C2DM_ID:" + id. The key is
        // then cleared and the user logs in again, which shows that login sends the stored
        // registration again.
        Host.broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(PACKAGE)
                .putExtra("registration_id", "reg-1"));
        assertEquals("ANDROID_C2DM_ID:reg-1", erin.key);
        erin.key = null;
        Host.login("erin", "pw");
        assertEquals("ANDROID_C2DM_ID:reg-1", erin.key);

        Host.stub().queue("erin", message("Pushed"));
        // The RECEIVE broadcast carries no message of its own. The app must fetch from the stub,
        // so the queued message becomes the only provider row.
        Host.broadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(PACKAGE));
        assertEquals(1, Host.count(NotificationTable.CONTENT_URI));
    }

    @Test
    public void refreshOnTheNotificationsTabFetchesIntoTheList() throws Exception {
        Host.signedIn("fred");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationList list = notificationsTab(main);
        Host.stub().queue("fred", message("Refreshed"));

        // Menu item 2 refreshes. Host.idle then lets the fetch and the list's reload finish, so
        // the adapter shows the one queued message.
        main.onOptionsItemSelected(optionsMenu(main).findItem(2));
        Host.idle();

        assertEquals(1, list.getListAdapter().getCount());
    }

    @Test
    public void alertsWithAToastInFrontAndANotificationBehind() throws Exception {
        Host.signedIn("gina");
        // The sound comes from this preference. While the polling manager is active, a fetched
        // message is expected to alert with a toast, this sound and a 100 ms vibration.
        prefs().edit().putString(PreferenceKeys.NOTIFICATION_SOUND, "file:///sdcard/chime.ogg").commit();
        app().getPollingManager().setActive(true);
        // A volume of 5 on the notification stream lets the sound play; at volume 0, further down,
        // the player is expected to be released without playing.
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        Host.stub().queue("gina", message("In front"));
        app().getWebService().getUnreadMessages();
        Host.idle();
        assertEquals(app().getString(R.string.status_banner_message), ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaPlayer.State.STARTED, Host.player.getState());
        assertEquals(DataSource.toDataSource(app(), Uri.parse("file:///sdcard/chime.ogg")), Host.player.getDataSource());
        assertEquals(100, ((ShadowVibrator) shadowOf(app().getSystemService(android.os.Vibrator.class))).getMilliseconds());
        // Advancing the main looper by two seconds lets playback end, after which the player is
        // expected to be released, in state END.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("released when played", ShadowMediaPlayer.State.END, Host.player.getState());
        app().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        Host.stub().queue("gina", message("Muted"));
        app().getWebService().getUnreadMessages();
        Host.idle();
        assertEquals("released unused", ShadowMediaPlayer.State.END, Host.player.getState());

        // With the polling manager inactive, the next message is expected as a status-bar
        // notification with id 0, carrying the same sound and the default vibration.
        app().getPollingManager().setActive(false);
        Host.stub().queue("gina", message("Behind"));
        app().getWebService().getUnreadMessages();
        Notification note = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(Uri.parse("file:///sdcard/chime.ogg"), note.sound);
        assertEquals(Notification.DEFAULT_VIBRATE, note.defaults & Notification.DEFAULT_VIBRATE);

        // A tap is simulated by launching MainActivity with the notification's saved intent. It is
        // expected to show tab 1 and start NotificationDetail for the row titled "Behind".
        Intent tap = shadowOf(note.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals(1, main.getTabHost().getCurrentTab());
        Intent detail = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(NotificationDetail.class.getName(), detail.getComponent().getClassName());
        Cursor shown = app().getContentResolver().query(detail.getData(), null, null, null, null);
        shown.moveToFirst();
        assertEquals("Behind", shown.getString(shown.getColumnIndex(NotificationTable.TITLE)));
    }

    @Test
    public void bootStartsPollingAgain() throws Exception {
        Host.withoutPush(() -> {
            // Only the boot broadcast is sent and no one signs in, yet after idling an alarm is
            // expected to exist.
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            Host.idle();
            assertNotNull(Host.alarm());
        });
    }

    @Test
    public void pollingSettingsScheduleAndCancelTheAlarmAfterAPoll() throws Exception {
        Host.withoutPush(() -> {
            Host.signedIn("hana");
            Host.alarm().operation.send();
            Host.handOver();
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

            // The first click turns polling off and the alarm is cancelled; the second click turns
            // it back on and the alarm is scheduled again.
            Host.click(settings, R.string.polling_enabled_title);
            assertNull(Host.alarm());
            Host.click(settings, R.string.polling_enabled_title);
            assertNotNull(Host.alarm());
            Host.click(settings, R.string.polling_interval_title);
            // Picking an interval in the dialog; Android then closes it, which sets the value.
            ListPreference interval = (ListPreference) settings.getPreferenceManager().findPreference(PreferenceKeys.POLLING_INTERVAL);
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
            interval.onDismiss(interval.getDialog());
            // Entry 0 is expected to be 15 minutes, which is 900,000 ms. Exactly one alarm remains
            // scheduled, so changing the interval replaces the old alarm instead of adding a
            // second one.
            assertEquals(15 * 60 * 1000, Host.alarm().getIntervalMs());
            assertEquals(1, shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
            assertEquals(3, interval.getEntries().length);
        });
    }

    @Test
    public void minuteIntervalsAreOfferedWhenTheServerEnablesThem() throws Exception {
        Host.withoutPush(() -> {
            // The server's application settings enable minute intervals. Setting the stub back to
            // "false" afterwards shows that the Settings screen still offers the minute values
            // taken from the earlier reply.
            Host.stub().minuteEnabled = "true";
            app().getWebService().getApplicationSettings();
            Host.stub().minuteEnabled = "false";
            prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).commit();
            Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
            ListPreference interval = (ListPreference) settings.getPreferenceManager().findPreference(PreferenceKeys.POLLING_INTERVAL);
            assertArrayEquals(settings.getResources().getStringArray(R.array.polling_interval_values_minute), interval.getEntryValues());
            // With nothing stored, the interval preference is expected to hold "60".
            assertEquals("60", interval.getValue());
        });
    }

    /**
     * Writes a row straight through the ContentResolver, without the web service. received fills
     * RECEIVED_DATE, which orders the list, and read fills READ, which decides how a row is
     * styled.
     */
    private static Uri insert(String title, long received, boolean read) {
        ContentValues values = new ContentValues();
        values.put(NotificationTable.TITLE, title);
        values.put(NotificationTable.BODY, title + " body");
        values.put(NotificationTable.RECEIVED_DATE, received);
        values.put(NotificationTable.READ, read);
        return app().getContentResolver().insert(Uri.parse(NotificationTable.CONTENT_URI), values);
    }

    @Test
    public void listShowsNewestFirstUnreadBoldAndOpensOrDeletesAMessage() {
        insert("Older", 1000, true);
        Uri newer = insert("Newer", 2000, false);
        NotificationList list = Robolectric.buildActivity(NotificationList.class).setup().get();
        ListView rows = list.getListView();
        // The ListView only creates its child rows once it is measured and laid out; without this
        // step getChildAt would find no rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);

        // The row received at 2000 comes before the one at 1000. It is unread, so it is bold and
        // has the unread background colour, while the read row has normal type.
        TextView first = rows.getChildAt(0).findViewById(R.id.subject);
        assertEquals("Newer", first.getText().toString());
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());
        assertEquals(list.getResources().getColor(R.color.NotificationListBackplateUnreadColor),
                ((ColorDrawable) rows.getChildAt(0).getBackground()).getColor());
        TextView second = rows.getChildAt(1).findViewById(R.id.subject);
        assertEquals(Typeface.NORMAL, second.getTypeface().getStyle());

        // Clicking passes the row id, and the detail intent's data uri is expected to end in the
        // id that insert returned.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(NotificationDetail.class.getName(), detail.getComponent().getClassName());
        assertEquals(Long.parseLong(newer.getLastPathSegment()), Long.parseLong(detail.getData().getLastPathSegment()));

        // A long click opens a dialog in which item 1 reads "View Message" and item 0 deletes.
        // After Host.idle the provider and the list each hold one row.
        rows.getChildAt(0).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("View Message", shadowOf(menu).getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(0);
        Host.idle();
        assertEquals(1, Host.count(NotificationTable.CONTENT_URI));
        assertEquals(1, list.getListAdapter().getCount());
    }

    @Test
    public void detailShowsTheMessageMarksItReadAndLaysOutItsButtons() throws Exception {
        Host.signedIn("hank");
        // queue returns the message's guid, which is used below to check that the stub marked the
        // message read. The actions are two plain links, a link with longbutton set to "true", and
        // a phone number.
        String guid = Host.stub().queue("hank", "{\"subject\":\"Choose\",\"body\":\"Pick one\",\"actions\":["
                + "{\"displayText\":\"A\",\"uri\":\"http://a\"},{\"displayText\":\"B\",\"uri\":\"http://b\"},"
                + "{\"displayText\":\"C\",\"uri\":\"http://c\",\"options\":{\"longbutton\":\"true\"}},"
                + "{\"displayText\":\"D\",\"phoneNumber\":\"5550100\"}]}");
        app().getWebService().getUnreadMessages();
        Uri uri = Uri.parse(Host.newest());

        NotificationDetail detail = Robolectric.buildActivity(NotificationDetail.class, new Intent().setData(uri)).setup().get();

        assertEquals("Choose", ((TextView) detail.findViewById(R.id.subject)).getText().toString());
        assertEquals("Pick one", ((TextView) detail.findViewById(R.id.body)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.received)).getText().length() > 0);
        // Opening the detail is expected to set READ to 1 locally and to report the message as
        // read to the server.
        Cursor read = Host.query(uri.toString());
        read.moveToFirst();
        assertEquals(1, read.getInt(read.getColumnIndex(NotificationTable.READ)));
        assertTrue(Host.stub().isRead(guid));
        // A and B share a row; the long C and the last, lone D take the full width.
        ViewGroup panel = detail.findViewById(R.id.buttonPanel);
        assertEquals(3, panel.getChildCount());
        LinearLayout pair = (LinearLayout) panel.getChildAt(0);
        assertEquals("A", ((Button) pair.getChildAt(0)).getText().toString());
        assertEquals("B", ((Button) pair.getChildAt(1)).getText().toString());
        assertEquals("C", ((Button) panel.getChildAt(1)).getText().toString());
        assertEquals("D", ((Button) panel.getChildAt(2)).getText().toString());
    }

    @Test
    public void deleteAllFromSettingsAndFromTheNotificationsTab() {
        // Marks the user as signed in and past the first launch before the screens are built.
        prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).putBoolean(PreferenceKeys.FIRST_LAUNCH, false).commit();
        insert("One", 1000, false);
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Host.click(settings, R.string.delete_all_button);
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Host.count(NotificationTable.CONTENT_URI));
        assertEquals(app().getString(R.string.delete_all_success_message), ShadowToast.getTextOfLatestToast());

        insert("Two", 2000, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationList list = notificationsTab(main);
        assertEquals(1, list.getListAdapter().getCount());
        main.onOptionsItemSelected(optionsMenu(main).findItem(3));
        Host.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getListAdapter().getCount());
        // Both deletes, from Settings and from the Notifications tab, are confirmed with the
        // positive button, and each is expected to show one toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).putBoolean(PreferenceKeys.FIRST_LAUNCH, false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 1 is expected to open the dialog titled about_dialog_title.
        main.onOptionsItemSelected(optionsMenu(main).findItem(1));
        assertEquals(main.getString(R.string.about_dialog_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
