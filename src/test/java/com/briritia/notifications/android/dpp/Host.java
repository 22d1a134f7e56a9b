package com.briritia.notifications.android.dpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.briritia.notifications.android.dpp.activity.Login;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;
import com.briritia.notifications.android.dpp.provider.NotificationTable;
import com.briritia.notifications.android.dpp.service.KinitaMessengerService;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import notifier.NotifierStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: the notifier stand-in at the address the app is pointed at, and the device's part.
 */
public final class Host {

    private static NotifierStub stub;

    private Host() {
    }

    /** The media player that played the last sound. */
    public static ShadowMediaPlayer player;

    /** The stand-in, started once; also lets the device play any sound. */
    public static synchronized NotifierStub stub() throws IOException {
        if (stub == null) {
            stub = new NotifierStub(URI.create(ConfigConstants.WEB_SERVICE_URL_BASE).getPort());
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        return stub;
    }

    public static UwnNotifierApplication app() {
        return (UwnNotifierApplication) RuntimeEnvironment.getApplication();
    }

    /** A test's steps, which may throw. */
    public interface Steps {
        void run() throws Exception;
    }

    /** Plays a device without push (before Android 2.2), which polls. */
    public static void withoutPush(Steps steps) throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 7);
        try {
            steps.run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    public static ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static Cursor query(String uri) {
        return app().getContentResolver().query(Uri.parse(uri), null, null, null, null);
    }

    public static int count(String uri) {
        Cursor cursor = query(uri);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The URI of the newest stored notification. */
    public static String newest() {
        Cursor note = query(NotificationTable.CONTENT_URI);
        note.moveToFirst();
        String uri = NotificationTable.CONTENT_URI + "/" + note.getLong(note.getColumnIndex(NotificationTable._ID));
        note.close();
        return uri;
    }

    /** Fills in the Login screen and signs in. */
    public static Login submit(Login login, String user, String password) {
        ((EditText) login.findViewById(R.id.Login_username)).setText(user);
        ((EditText) login.findViewById(R.id.Login_password)).setText(password);
        login.findViewById(R.id.Login_sign_in_button).performClick();
        return login;
    }

    public static void login(String user, String password) throws InterruptedException {
        Login login = submit(Robolectric.buildActivity(Login.class).setup().get(), user, password);
        waitFor(login::isFinishing);
    }

    /** Adds the user to the stand-in and signs in as that user. */
    public static NotifierStub.User signedIn(String user) throws Exception {
        NotifierStub.User account = stub().addUser(user, "pw");
        login(user, "pw");
        return account;
    }

    /**
     * Broadcasts the intent as Android or Google would, and plays Android's part in starting the
     * service that the receiver hands it to; returns when the service has handled it.
     */
    public static void broadcast(Intent intent) throws InterruptedException {
        app().sendBroadcast(intent);
        handOver();
    }

    /** Delivers what was broadcast and runs the service that the receiver handed it to. */
    public static void handOver() throws InterruptedException {
        idle();
        Intent handedOver = shadowOf(app()).getNextStartedService();
        while (!new ComponentName(app(), KinitaMessengerService.class).equals(handedOver.getComponent())) {
            handedOver = shadowOf(app()).getNextStartedService();
        }
        KinitaMessengerService service = Robolectric.buildService(KinitaMessengerService.class, handedOver).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    /** Clicks the dialog's button; Android runs the click on the main looper. */
    public static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until done, while background threads finish their work. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(10);
        }
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Taps the preference with this title in the screen's list. */
    public static void click(PreferenceActivity activity, int title) {
        ListAdapter items = activity.getPreferenceScreen().getRootAdapter();
        for (int position = 0; position < items.getCount(); position++) {
            if (activity.getString(title).equals(String.valueOf(((Preference) items.getItem(position)).getTitle()))) {
                activity.getListView().performItemClick(null, position, position);
                return;
            }
        }
        throw new AssertionError("no preference " + activity.getString(title));
    }
}
