package com.briritia.notifications.android.dpp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import com.briritia.notifications.android.dpp.activity.Login;
import com.briritia.notifications.android.dpp.activity.MainActivity;
import com.briritia.notifications.android.dpp.activity.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutLaunchOpensSettingsOfferingSignIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf((Activity) main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), started.getComponent().getClassName());

        Settings settings = Robolectric.buildActivity(Settings.class, started).setup().get();
        PreferenceGroup account = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
        Preference signIn = account.getPreference(1);
        assertEquals(settings.getString(R.string.sign_in_button), signIn.getTitle());
        assertEquals(Login.class.getName(), signIn.getIntent().getComponent().getClassName());
    }
}
