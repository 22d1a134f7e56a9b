/*
 * Runs a login on a background thread. Before execution it shows a non-cancelable progress dialog
 * on the given activity. In the background it posts the credentials and the push registration id
 * to the registerDevice endpoint through WSUtils.makeJsonRequest, and on success it records the
 * login in the default shared preferences. Back on the UI thread it dismisses the dialog and tells
 * the delegate whether the login passed. The activity must stay usable for the whole task, since
 * the dialog and the application context both come from it.
 */
package com.briritia.notifications.android.dpp.webservice.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;
import com.briritia.notifications.android.dpp.utility.PushNotificationUtils;
import com.briritia.notifications.android.dpp.webservice.WSUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called from onPostExecute on the UI thread; exactly one of the two methods runs per
     * execution.
     */
    public interface Delegate {
        public void loginSucceeded();

        public void loginFailed();
    }

    private Activity activity;

    private ProgressDialog progressDialog;

    private Delegate delegate;

    public LoginTask(Delegate delegate, Activity activity) {
        this.delegate = delegate;
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getString(R.string.login_progress_message));
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(String... loginParams) {
        final String username = loginParams[0];
        final String password = loginParams[1];
        Boolean challengePassed = false;

        Context context = activity.getApplicationContext();
        String regId = PushNotificationUtils.getRegistrationId(context);
        // A missing or empty registration id is replaced by the fixed value "pullModel", so the
        // key sent becomes "ANDROID_C2DM_ID:pullModel".
        if (null == regId || "".equals(regId)) {
            regId = "pullModel";
        }

        String urlString = String.format("%sregisterDevice", ConfigConstants.WEB_SERVICE_URL_BASE);
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        postParams.add(new BasicNameValuePair("applicationId", ConfigConstants.UWN_APP_ID));
        postParams.add(new BasicNameValuePair("user", username));
        postParams.add(new BasicNameValuePair("password", password));
        postParams.add(new BasicNameValuePair("key", "ANDROID_C2DM_ID:" + regId));
        postParams.add(new BasicNameValuePair("deviceType", "ANDROID"));

        JSONObject json = WSUtils.makeJsonRequest(urlString, postParams);
        try {
            // A null reply, which makeJsonRequest returns on any network or parse error, counts as
            // a failed login. A reply without returnValue or userGuid throws JSONException, which
            // is logged below, and the login also fails.
            if ((json != null) && (json.getBoolean("returnValue"))) {
                // save the user prefs and "authenticate" the user
                SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                String recipientId = json.getString("userGuid");
                // Stays null when the reply has no authToken. Putting a null string makes the
                // editor remove that key, so a stale token from an earlier login does not survive.
                String authToken = null;
                if (json.has("authToken")) {
                    authToken = json.getString("authToken");
                }
                prefsEditor.putBoolean("authenticated", true);
                prefsEditor.putString("username", username);
                prefsEditor.putString("recipient_id", recipientId);
                prefsEditor.putString("authToken", authToken);
                // commit writes synchronously, which is acceptable here because doInBackground
                // runs off the UI thread.
                prefsEditor.commit();
                challengePassed = true;
            }
        } catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        }
        return challengePassed;
    }

    @Override
    protected void onPostExecute(Boolean loginSuccessful) {
        progressDialog.dismiss();
        // The null check comes first so the comparison never unboxes a null Boolean.
        if ((loginSuccessful == null) || (loginSuccessful == false)) {
            delegate.loginFailed();
        } else {
            delegate.loginSucceeded();
        }
    }
}
