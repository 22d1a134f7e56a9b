/*
 * Gives tab-based screens the same foreground signal to the polling manager as ActiveActivity,
 * using its shared helper from onCreate, onResume and onPause.
 */
package com.briritia.notifications.android.dpp.activity;

import android.app.TabActivity;
import android.os.Bundle;

public abstract class ActiveTabActivity extends TabActivity {
    private ActiveActivity.ActiveActivityHelper helper;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set here, before onResume, which uses it.
        helper = new ActiveActivity.ActiveActivityHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.becomeActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        helper.becomeInactive();
    }
}
