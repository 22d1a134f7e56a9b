/*
 * Base activity that tells the application's polling manager when one of its screens is in the
 * foreground: active on resume, inactive on pause. The nested helper keeps the host context and
 * does the cast to UwnNotifierApplication, so the tab-activity base can reuse it without extending
 * this class.
 */
package com.briritia.notifications.android.dpp.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.briritia.notifications.android.dpp.UwnNotifierApplication;

public abstract class ActiveActivity extends Activity
{
    private ActiveActivityHelper helper;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper is created here, and onCreate always runs before onResume, so it is set
        // before first use; subclasses overriding onCreate must call super.
        helper = new ActiveActivityHelper(this);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
        helper.becomeActive();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
        helper.becomeInactive();
	}

    public static class ActiveActivityHelper {
        private Context hostContext;

        public ActiveActivityHelper(Context hostContext) {
            this.hostContext = hostContext;
        }

        /**
         * The application context must be a UwnNotifierApplication, or this cast throws
         * ClassCastException.
         */
        public void becomeActive() {
            ((UwnNotifierApplication)hostContext.getApplicationContext()).getPollingManager().setActive(true);
        }

        public void becomeInactive() {
            ((UwnNotifierApplication)hostContext.getApplicationContext()).getPollingManager().setActive(false);
        }
    }
}
