/*
 * Builds the settings screen in code, not from XML, choosing a signed-in or signed-out layout from
 * the "authenticated" flag in the default shared preferences. The hierarchy is rebuilt in
 * onCreate, in onRestart and after logout, and each install through setPreferenceScreen reapplies
 * the polling-interval dependency. Buttons open managed confirmation dialogs by id; those dialogs
 * delete all stored notifications through the content provider or sign out. Signing out stops
 * polling, unregisters push, clears the stored account flags and then rebuilds the screen so it
 * shows the signed-out layout.
 */
package com.briritia.notifications.android.dpp.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.Toast;

import com.briritia.notifications.android.dpp.PollingManager;
import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.utility.PushNotificationUtils;

/**
 * Represents the activity for displaying and interacting with
 * the app settings.
 */
public class Settings extends PreferenceActivity {

	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DELETE_ALL_CONFIRMATION_DIALOG = 0;
	private static final int SIGN_OUT_DIALOG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setPreferenceScreen(createPreferenceHierarchy());
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Rebuilt here as well so that, on return from another activity, the layout matches the
		// current "authenticated" flag and username.
		this.setPreferenceScreen(createPreferenceHierarchy());
	}

	/* (non-Javadoc)
	 * @see android.preference.PreferenceActivity#setPreferenceScreen(android.preference.PreferenceScreen)
	 */
	@Override
	public void setPreferenceScreen(PreferenceScreen preferenceScreen) {
		super.setPreferenceScreen(preferenceScreen);

		// Placing this in the override means every path that installs a screen, including the
		// rebuild in logout, reapplies the dependency against the screen just installed.
		this.setPreferenceDependencies();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// For managed dialogs the framework calls this once per id and reuses the returned dialog
		// on later showDialog calls.
		Dialog dialog;
		switch(id) {
			case DELETE_ALL_CONFIRMATION_DIALOG:
	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.delete_all_dialog_title);
				builder.setMessage(R.string.delete_all_dialog_message);
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The confirmation toast is shown only after the delete call has returned.
						deleteAllMessages();
						Toast.makeText(Settings.this, R.string.delete_all_success_message, Toast.LENGTH_SHORT).show();
					}
				});
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				dialog = builder.create();
				break;
			case SIGN_OUT_DIALOG:
	
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.sign_out_dialog_title);
				builder.setMessage(R.string.sign_out_dialog_message);
				builder.setPositiveButton(R.string.sign_out_delete_messages_button, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	// Messages are deleted before logout runs; the neutral button signs out
				    	// and leaves them in place.
				    	deleteAllMessages();
				    	logout();
				    }
				});
				
				builder.setNeutralButton(R.string.sign_out_keep_messages_button, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				    	logout();
				    }
				});
				builder.setNegativeButton(R.string.sign_out_cancel_button, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int id) {
				        dialog.cancel();
				    }
				});
				dialog = builder.create();
				break;
			default:
				// Unknown ids return null, so showDialog with such an id produces no dialog.
				dialog = null;
				break;
		}
		return dialog;
	}

	private void setPreferenceDependencies() {
		// Set up dependencies
		Preference polling_interval_pref = this.getPreferenceManager().findPreference("polling_interval");

		// polling_interval is only added when signed in and push is unsupported, so a null lookup
		// is an expected case.
		if(polling_interval_pref != null) {
			polling_interval_pref.setDependency("polling_enabled");
		}
	}
	
	private PreferenceScreen createPreferenceHierarchy() {

		// Get the root of the preference hierarchy
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);

		// Determine if the user is currently authenticated
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing key counts as false, so a fresh install gets the signed-out layout.
		boolean authenticated = prefs.getBoolean("authenticated", false);

		if(authenticated) {
			root = addAuthenticatedPreferences(root);
		} else {
			root = addNonAuthenticatedPreferences(root);
		}

		return root;
	}

	private PreferenceScreen addAuthenticatedPreferences(PreferenceScreen root) {
		PreferenceCategory accountCategory = new PreferenceCategory(this);
		accountCategory.setTitle(R.string.account_category_title);
		root.addPreference(accountCategory);

		Preference currentUser = new Preference(this);
		// Disabled so the row only displays who is signed in and cannot be clicked.
		currentUser.setEnabled(false);

		Preference signOut = new Preference(this);

		String currentUserSignedInTemplate = this.getResources().getString(R.string.current_user_signed_in);
		// Falls back to "unknown" when no username is stored; the template's format specifier
		// receives that value.
		String username = PreferenceManager.getDefaultSharedPreferences(this).getString("username", "unknown");
		currentUser.setTitle(String.format(currentUserSignedInTemplate, username));
		signOut.setTitle(R.string.sign_out_button);

		signOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference pref) {

				// Confirm the sign out
				showDialog(SIGN_OUT_DIALOG);

				return true;
			}

		});

		accountCategory.addPreference(currentUser);
		accountCategory.addPreference(signOut);

		// Add the create account button if there is a URL for it
		Preference createAccount = this.createAccountPreference();
		// The account category gets this entry only when a registration URL is stored; see
		// createAccountPreference.
		if(createAccount != null) {
			accountCategory.addPreference(createAccount);
		}

		// Messages set of preferences
		PreferenceCategory messagesCategory = new PreferenceCategory(this);
		messagesCategory.setTitle(R.string.messages_category_title);
		root.addPreference(messagesCategory);

		Preference deleteAll = new Preference(this);
		deleteAll.setTitle(R.string.delete_all_button);
		deleteAll.setSummary(R.string.delete_all_button_summary);

		deleteAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				showDialog(DELETE_ALL_CONFIRMATION_DIALOG);
				return true;
			}
		});
		messagesCategory.addPreference(deleteAll);

		PreferenceCategory networkCategory = new PreferenceCategory(this);
		networkCategory.setTitle(R.string.network_category_title);
		root.addPreference(networkCategory);

		// Polling set of preferences, only if push notifications aren't supported
		if(!PushNotificationUtils.supportsPush()) {
			setupPollingPreferences(networkCategory);
		}

		// New message notification sound preference
		RingtonePreference notificationSound = new RingtonePreference(this);
		notificationSound.setTitle(R.string.notification_ringtone_title);
		notificationSound.setSummary(R.string.notification_ringtone_summary);
		// The chosen ringtone is stored under this key, and both the default and silent choices
		// are offered in the picker.
		notificationSound.setKey("notification_sound");
		notificationSound.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		notificationSound.setShowDefault(true);
		notificationSound.setShowSilent(true);

		networkCategory.addPreference(notificationSound);

		// New message notification vibration preference
		CheckBoxPreference notificationVibration = new CheckBoxPreference(this);
		notificationVibration.setKey("notification_vibration");
		notificationVibration.setTitle(R.string.notification_vibration_title);
		notificationVibration.setSummary(R.string.notification_vibration_summary);
		// True applies only until the user stores a value under "notification_vibration".
		notificationVibration.setDefaultValue(true);

		networkCategory.addPreference(notificationVibration);

		return root;
	}

	private void setupPollingPreferences(PreferenceCategory networkCategory) {
		CheckBoxPreference polling_enabled = new CheckBoxPreference(this);
		polling_enabled.setKey("polling_enabled");
		polling_enabled.setTitle(R.string.polling_enabled_title);
		polling_enabled.setSummary(R.string.polling_enabled_summary);
		polling_enabled.setDefaultValue(true);

		polling_enabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				PollingManager poller = ((UwnNotifierApplication)Settings.this.getApplication()).getPollingManager();

				// A checkbox delivers a Boolean: true starts polling, false stops background
				// polling; returning true lets the new value be saved.
				if((Boolean)newValue) {
					poller.startPolling(true);
				} else {
					poller.stopBackgroundPolling();
				}
				return true;
			}
		});

		networkCategory.addPreference(polling_enabled);

		ListPreference polling_interval = new ListPreference(this);
		int polling_interval_labels_id;
		int polling_interval_values_id;
		
		String minuteEnabledString = PreferenceManager.getDefaultSharedPreferences(this).getString("minute_enabled", null);
		// The flag is stored as a string; only "true" in any letter case selects the minute
		// arrays, while null or any other text selects the standard ones.
		boolean minuteEnabled = minuteEnabledString == null ? false : minuteEnabledString.equalsIgnoreCase("true");
		
		if(minuteEnabled) {
			polling_interval_labels_id = R.array.polling_interval_labels_minute;
			polling_interval_values_id = R.array.polling_interval_values_minute;
		} else {
			polling_interval_labels_id = R.array.polling_interval_labels;
			polling_interval_values_id = R.array.polling_interval_values;
		}
		polling_interval.setEntries(polling_interval_labels_id);
		polling_interval.setEntryValues(polling_interval_values_id);
		polling_interval.setDialogTitle(R.string.polling_interval_dialog_title);
		polling_interval.setKey("polling_interval");
		polling_interval.setTitle(R.string.polling_interval_title);
		polling_interval.setSummary(R.string.polling_interval_summary);
		// Default value is the last entry of the interval values
		String[] polling_interval_values = getResources().getStringArray(polling_interval_values_id);
		// The default is the last element of the chosen values array, so that array must hold at
		// least one entry.
		polling_interval.setDefaultValue(polling_interval_values[polling_interval_values.length-1]);

		polling_interval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// Adjust the polling interval
				int interval = Integer.valueOf((String)newValue) * 60 * 1000;

				PollingManager pollingManager = ((UwnNotifierApplication)Settings.this.getApplication()).getPollingManager();
				pollingManager.startPolling(interval);

				return true;
			}
		});

		networkCategory.addPreference(polling_interval);
	}

	private PreferenceScreen addNonAuthenticatedPreferences(PreferenceScreen root) {
		PreferenceCategory accountCategory = new PreferenceCategory(this);
		accountCategory.setTitle(R.string.account_category_title);
		root.addPreference(accountCategory);

		Preference currentUser = new Preference(this);
		currentUser.setEnabled(false);

		Preference signOut = new Preference(this);

		currentUser.setTitle(R.string.current_user_signed_out);
		signOut.setTitle(R.string.sign_in_button);
		// In the signed-out layout the second row is a sign-in entry that opens the Login activity
		// instead of showing a dialog.
		signOut.setIntent(new Intent(Settings.this, Login.class));

		accountCategory.addPreference(currentUser);
		accountCategory.addPreference(signOut);

		// Add the create account preference if there is a URL to link to
		Preference createAccount = this.createAccountPreference();
		if(createAccount != null) {
			accountCategory.addPreference(createAccount);
		}

		return root;
	}

	private Preference createAccountPreference() {
		Preference createAccount = null;

		// A missing "reg_url" key returns null and the method returns null, which both callers
		// check before adding.
		String registrationUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("reg_url", null);
		if(registrationUrl == null) {
			// Do not show this preference
		} else {
			createAccount = new Preference(this);
			createAccount.setTitle(R.string.create_account_button);
			// The URL is opened through ACTION_VIEW by whatever app handles that URI.
			createAccount.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrl)));
		}

		return createAccount;
	}

	private void deleteAllMessages() {
		Uri allNotificationsUri = Uri.parse("content://com.briritia.notifications.provider.dpp/notifications");
		// Passes the whole notifications collection URI with no selection.
		Settings.this.getContentResolver().delete(allNotificationsUri, null, null);
	}

	private void logout() {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		((UwnNotifierApplication)Settings.this.getApplication()).getPollingManager().stopBackgroundPolling();
		PushNotificationUtils.unregister(Settings.this);
		prefsEditor.putBoolean("authenticated", false);
		prefsEditor.putString("username", null);
		// commit writes synchronously, so the rebuild below already reads authenticated as false
		// and builds the signed-out layout.
		prefsEditor.commit();

		Settings.this.setPreferenceScreen(createPreferenceHierarchy());
	}
}
