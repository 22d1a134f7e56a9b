package com.briritia.notifications.android.dpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.briritia.notifications.android.dpp.generated.ConfigConstants;

import java.io.IOException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import notifier.NotifierStub;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helpers: the notifier stand-in at the address the app is pointed at, and the device's part.
 */
public final class Host {

    private static NotifierStub stub;

    private Host() {
    }

    public static synchronized NotifierStub stub() throws IOException {
        if (stub == null) {
            stub = new NotifierStub(URI.create(ConfigConstants.WEB_SERVICE_URL_BASE).getPort());
        }
        return stub;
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
            shadowOf(Looper.getMainLooper()).idle();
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

    /** Clicks the preference at this position of the screen's list, as a tap would. */
    public static void click(PreferenceActivity activity, int position) {
        activity.getListView().performItemClick(null, position, position);
    }
}
