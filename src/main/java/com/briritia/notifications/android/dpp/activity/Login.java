/*
 * Collects a username and password and runs a background LoginTask, which reports back through the
 * Delegate callbacks. On success the screen requests application settings and either registers for
 * push or starts polling. It then sets "home_needs_refresh" so the main screen reloads its home
 * page, and closes. On failure it shows an error dialog. Sign-in starts from the button or from
 * Enter in the password field.
 */
package com.briritia.notifications.android.dpp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;
import com.briritia.notifications.android.dpp.utility.PushNotificationUtils;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;
import com.briritia.notifications.android.dpp.webservice.task.LoginTask;

public class Login extends Activity implements LoginTask.Delegate {
    private static final String LOG_TAG = "Login";
    /**
     * Dialog id shared by showDialog in loginFailed and the switch in onCreateDialog.
     */
    private static final int SIGN_IN_FAILED_DIALOG = 0;

    private EditText usernameView;
    private EditText passwordView;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        usernameView = (EditText) findViewById(R.id.Login_username);
        passwordView = (EditText) findViewById(R.id.Login_password);
        Button signInButton = (Button) findViewById(R.id.Login_sign_in_button);

        // Only ACTION_DOWN is matched, so one Enter press starts one sign-in rather than two (down
        // and up).
        passwordView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Perform action on key press
                    doSignin();
                }
                // Returning false leaves the key event unconsumed, so the field's default Enter
                // handling still runs.
                return false;
            }
        });

        signInButton.setOnClickListener(new View.OnClickListener() {      
        	public void onClick(View v) {
				doSignin();
        	}
        });
    } // End of onCreate().

    @Override
    public Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // The activity calls this once per id and reuses the created dialog on later
            // showDialog calls.
            case SIGN_IN_FAILED_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.login_failed_title);
                builder.setMessage(R.string.login_failed_message);

                builder.setPositiveButton(R.string.close,
                        new DialogInterface.OnClickListener() {
                            // Empty on purpose: an AlertDialog button dismisses the dialog by
                            // itself.
                            public void onClick(DialogInterface dialog, int id) {
                                // User clicked OK button (or some other position button as defined above)
                            }
                        });

                dialog = builder.create();
                break;

            default:
                dialog = null;
                break;
        }
        return dialog;
    } // End of onCreateDialog().

    /*
     * Login delegate methods.
     */

    @Override
    public void loginSucceeded() {
        UwnWebService webService = ((UwnNotifierApplication) getApplication()).getWebService();

        // Now fetch the application settings and set up notifications.
        webService.getApplicationSettings();
        // Push registration and polling are alternatives; polling is started only when push is
        // unsupported.
        if (PushNotificationUtils.supportsPush()) {
            PushNotificationUtils.register(
                    getApplicationContext(), ConfigConstants.SENDER_GOOGLE_ID);
        }
        else {
            ((UwnNotifierApplication) getApplication()).getPollingManager().startPolling();
        }

        // Signal main ui that it needs to reload the home screen.
        SharedPreferences defaultPrefs =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // MainActivity.onStart checks only that this key exists, not its value; commit writes it
        // synchronously, so it is stored before that screen resumes.
        SharedPreferences.Editor prefsEditor = defaultPrefs.edit();
        prefsEditor.putBoolean("home_needs_refresh", true);
        prefsEditor.commit();

        // Exit the login activity.
        finish();
        // The toast uses the application context, so it still appears after finish() above.
        Toast.makeText(getApplicationContext(), R.string.login_successful_message, Toast.LENGTH_SHORT).show();
    } // End of loginSucceeded().

    @Override
    public void loginFailed() {
        showDialog(SIGN_IN_FAILED_DIALOG);
    }

    private void doSignin() {
        String username = usernameView.getText().toString();
        String password = passwordView.getText().toString();

        // The array order (username, then password) is what LoginTask receives; this activity is
        // passed both as the context and as the delegate for the callbacks. Field text is sent
        // exactly as typed.
        new LoginTask(this, this).execute(new String[]{ username, password });
    }
}
