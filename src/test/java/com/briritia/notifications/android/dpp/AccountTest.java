/*
 * Robolectric tests of signing in, a failed sign-in, signing out and creating an account, run
 * against the NotifierStub server that Host starts. Each test drives the real Settings and Login
 * screens by tapping preferences and filling fields. It then checks the default shared
 * preferences, toasts, dialogs, the polling alarm and the started intents. Work that the app does
 * off the main thread is awaited with Host.waitFor, which runs the main looper until a condition
 * holds or ten seconds pass.
 */
package com.briritia.notifications.android.dpp;

import static com.briritia.notifications.android.dpp.Host.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceGroup;
import android.webkit.WebView;

import com.briritia.notifications.android.dpp.activity.Login;
import com.briritia.notifications.android.dpp.activity.MainActivity;
import com.briritia.notifications.android.dpp.activity.Settings;
import com.briritia.notifications.android.dpp.provider.NotificationTable;

import notifier.NotifierStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Tapping the sign-in preference starts Login, which Host.next builds from that intent before
     * Host.submit fills it in and taps sign in.
     */
    private static Login signIn(Settings settings, String user, String password) {
        Host.click(settings, R.string.sign_in_button);
        return Host.submit(Host.next(settings, Login.class), user, password);
    }

    @Test
    public void signInStoresTheAccountAndMainLoadsTheHomePage() throws Exception {
        NotifierStub.User alice = Host.stub().addUser("alice", "secret");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Settings settings = Host.next(main.get(), Settings.class);

        Login login = signIn(settings, "alice", "secret");
        // Login finishes only after the sign-in reply has been handled, so waiting for it orders
        // the checks below after the stored values are written.
        Host.waitFor(login::isFinishing);

        assertTrue(prefs().getBoolean(PreferenceKeys.AUTHENTICATED, false));
        assertEquals("alice", prefs().getString(PreferenceKeys.USERNAME, null));
        assertEquals(alice.guid, prefs().getString(PreferenceKeys.RECIPIENT_ID, null));
        assertEquals(alice.authToken, prefs().getString(PreferenceKeys.AUTH_TOKEN, null));
        String homeUrl = prefs().getString(PreferenceKeys.HOME_URL, null);
        assertEquals(Host.stub().root + "/home", homeUrl);
        assertEquals(login.getString(R.string.login_successful_message), ShadowToast.getTextOfLatestToast());

        // Going through stop and restart makes MainActivity load the stored home URL with the
        // version and the auth token appended.
        main.pause().stop().restart().resume();
        WebView home = main.get().findViewById(R.id.embeddedWebView);
        assertEquals(homeUrl + "?kinitaVersion=3.1&authToken=" + alice.authToken, shadowOf(home).getLastLoadedUrl());
    }

    @Test
    public void signInWithAWrongPasswordFailsAndStoresNothing() throws Exception {
        Host.stub().addUser("bob", "secret");
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        Login login = signIn(settings, "bob", "wrong");
        // A dialog can already be showing, so the wait also matches the failure title before going
        // on.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && login.getString(R.string.login_failed_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        assertFalse(login.isFinishing());
        // contains, rather than a read with a default, shows that the keys were never written, not
        // just that they were false.
        assertFalse(prefs().contains(PreferenceKeys.AUTHENTICATED));
        assertFalse(prefs().contains(PreferenceKeys.RECIPIENT_ID));
    }

    @Test
    public void signOutKeepsOrDeletesTheMessages() throws Exception {
        // A device without push polls, so signing out has an alarm to cancel.
        Host.withoutPush(() -> {
            // Each signOut call stores one more message, so neutral leaves that one message, while
            // positive, run next with two messages stored, deletes both and leaves 0.
            assertEquals(1, signOut(AlertDialog.BUTTON_NEUTRAL));
            assertEquals(0, signOut(AlertDialog.BUTTON_POSITIVE));
        });
    }

    /** Signs out with the dialog's button, checks that the account is gone, and counts the messages left. */
    private int signOut(int button) {
        UwnNotifierApplication app = Host.app();
        // Writes the signed-in state straight into the preferences instead of going through Login.
        prefs().edit().putBoolean(PreferenceKeys.AUTHENTICATED, true).putString(PreferenceKeys.USERNAME, "carol").commit();
        ContentValues message = new ContentValues();
        message.put(NotificationTable.TITLE, "Kept?");
        app.getContentResolver().insert(Uri.parse(NotificationTable.CONTENT_URI), message);
        // Under withoutPush the device polls, so this schedules the alarm that signing out must
        // cancel.
        app.getPollingManager().startPolling();
        assertNotNull(Host.alarm());
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        Host.click(settings, R.string.sign_out_button);
        Host.press(button);

        assertFalse(prefs().getBoolean(PreferenceKeys.AUTHENTICATED, true));
        assertNull(prefs().getString(PreferenceKeys.USERNAME, null));
        assertNull(Host.alarm());
        // Signing out also sends the C2DM unregister request, even on this device without push.
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
        // The screen's first group lists the current user as its first entry, which now shows the
        // signed-out title.
        PreferenceGroup account = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
        assertEquals(settings.getString(R.string.current_user_signed_out), account.getPreference(0).getTitle());
        return Host.count(NotificationTable.CONTENT_URI);
    }

    @Test
    public void createAccountOpensTheRegistrationPage() throws Exception {
        // Starts the server before MainActivity's first launch asks it for the application
        // settings.
        Host.stub();
        // The first launch fetches the application settings, reg_url among them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Settings settings = Host.next(main, Settings.class);

        Host.click(settings, R.string.create_account_button);
        Intent browse = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // The registration page comes from the fetched settings, here the server's root followed
        // by /register.
        assertEquals(Host.stub().root + "/register", browse.getDataString());
    }
}
