/*
 * Posts to the URL held as action data after gathering optional inputs named by the options.
 * handleAction shows a text entry dialog when a prompt was given, then handleActionAfterTextEntry
 * either fetches a location or posts at once. The location callbacks resume at completePostAction,
 * which sends the post and acts on the response type. The steps share state through the fields, so
 * each step reads what the previous one stored.
 */
package com.briritia.notifications.android.dpp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.briritia.notifications.android.dpp.activity.ActionWebView;
import com.briritia.notifications.android.dpp.webservice.UwnPostResponse;
import com.briritia.notifications.android.dpp.webservice.task.PostParamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PostUrlActionHandler extends AbstractActionHandler implements LocationFetcherDelegate {

	/**
	 * Created only when includeLocation is true, which is the only case in which
	 * startLocationRequest uses it.
	 */
	private LocationFetcher locationFetcher;
	private Location location;

	private boolean includeLocation;
	private String textEntryPrompt;
	/**
	 * Stays null until Done is pressed in the text dialog.
	 */
	private String textEntryData;
	private String extraData;

	public PostUrlActionHandler(Context context, String displayText,
			String actionData, String extraData, List<NameValuePair> options) {
		super(context, displayText, actionData);

		this.extraData = extraData;
		
		// Option names and the includeLocation value match without regard to case, and other names
		// are ignored. Options ("includeLocation","TRUE") and ("textEntry","Reason?") give both
		// the dialog and the location step, in that order.
		for (NameValuePair option : options) {
			String name = option.getName();
			String value = option.getValue();
			if (name.equalsIgnoreCase("includeLocation")) {
				if (value.equalsIgnoreCase("true")) {
					this.includeLocation = true;
					this.locationFetcher = new LocationFetcher(context, this);
				} else {
					this.includeLocation = false;
				}
			} else if (name.equalsIgnoreCase("textEntry")) {
				this.textEntryPrompt = value;
			}
		}
	}

	@Override
	protected void handleAction() {
		// Text entry comes first. Its Done button continues the chain, while Cancel only closes
		// the dialog and nothing is posted.
		if (this.textEntryPrompt != null) {
			showTextEntryDialog();
		} else {
			handleActionAfterTextEntry();
		}
	}

	private void handleActionAfterTextEntry() {
		if (this.includeLocation) {
			startLocationRequest();
		} else {
			completePostAction();
		}
	}

	/**
	 * A handler with extra data "x", location on with a fix and text "late" posts extraData,
	 * latitude, longitude and textentry.
	 */
	private void completePostAction() {
		String urlString = this.getActionData();
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		if (this.extraData != null) {
			params.add(new BasicNameValuePair("extraData", this.extraData));
		}
		// The location is null when the fetch timed out or the user declined to enable location,
		// so the coordinates are left out.
		if (this.includeLocation && this.location != null) {
			params.add(new BasicNameValuePair("latitude", Double.toString(this.location.getLatitude())));
			params.add(new BasicNameValuePair("longitude", Double.toString(this.location.getLongitude())));
		}
		// An empty entry is still sent, as an empty value.
		if (this.textEntryPrompt != null && this.textEntryData != null) {
			params.add(new BasicNameValuePair("textentry", this.textEntryData));
		}

		// The post runs on a worker thread and its answer is acted on back on the main thread. A
		// failed post gives null, which ends in the failure dialog.
		new PostParamsTask(getContext(), params, urlString) {
			@Override
			protected void onPostExecute(UwnPostResponse uwnResponse) {
				try {
					// Any exception in this block, including a null response or an unknown type,
					// is logged and shown as the failure dialog.
					switch (uwnResponse.getType()) {
					 
						case UWN_POST_RESPONSE_TYPE_URL:
							Intent viewIntent = new Intent(getContext(), ActionWebView.class);
							viewIntent.putExtra("action_data", uwnResponse.getValue());
							viewIntent.putExtra("display_text", getDisplayText());
							getContext().startActivity(viewIntent);				
						break;
						
						// The dialer shows the server's number; the user places the call.
						case UWN_POST_RESPONSE_TYPE_PHONE_NUMBER:
							Uri callUri = Uri.parse(String.format("tel:%s", uwnResponse.getValue()));
							Intent call = new Intent(Intent.ACTION_DIAL, callUri);
							getContext().startActivity(call);						
						break;
						
						case UWN_POST_RESPONSE_TYPE_MESSAGE:
							showSuccessDialog(uwnResponse.getValue());
						break; 
						
						case UWN_POST_RESPONSE_TYPE_EMPTY:
							showSuccessDialog(getContext().getResources().getString(R.string.post_url_success_dialog_message));
						break;
					
						default:
							throw new IllegalStateException("unknown Uwn Post Response Type: " + uwnResponse.getType().name());
					}
					
				} catch (Exception ex) {
					Log.e(UwnNotifierApplication.LOG_TAG, "Error making request", ex);
					
					showErrorDialog();
				}
			}
		}.execute();
	}

	private void startLocationRequest() {
		// Clears any fix from an earlier run so that an old location is not posted.
		this.location = null;
		this.locationFetcher.fetchLocation();
	}

	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.post_url_failure_dialog_title);
		builder.setMessage(R.string.post_url_failure_dialog_message);
		builder.setPositiveButton(R.string.close, null);
		builder.show();
	}
	
	private void showSuccessDialog(CharSequence message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.post_url_success_dialog_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.close, null);
		builder.show();
	}

	private void showTextEntryDialog() {
		// Clears text from an earlier run before asking again.
		this.textEntryData = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(this.textEntryPrompt);
		
		View textEntryView = LayoutInflater.from(this.getContext()).inflate(R.layout.post_text_entry_dialog, null);
		final EditText textWidget = (EditText) textEntryView.findViewById(R.id.post_text);
		builder.setView(textEntryView);
		
		builder.setPositiveButton(R.string.done,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						PostUrlActionHandler.this.textEntryData = textWidget.getText().toString(); 
						PostUrlActionHandler.this.handleActionAfterTextEntry();
					}
				});

		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
		// Focuses the field after show so the user can type at once.
		textWidget.requestFocus();
	}

	@Override
	public void fetchLocationCompleted(Location location) {
		// Stores the fix before posting, because completePostAction reads it from the field.
		this.location = location;
		this.completePostAction();
	}

	@Override
	public void fetchLocationFailed(LocationFetcher.LocationFetcherFailureType failureType) {

		// A timeout posts without a location. When location is disabled, Yes opens the location
		// settings and does not post, and No posts without a location.
		switch (failureType) {
		case LOCATION_FETCHER_FAILURE_TYPE_TIMEOUT:
			// proceed to perform the action without the location
			this.completePostAction();
			break;

		case LOCATION_FETCHER_FAILURE_TYPE_DISABLED:

			AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
			builder.setTitle(R.string.location_disabled_dialog_title);
			builder.setMessage(R.string.location_disabled_dialog_message);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent locationIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							PostUrlActionHandler.this.getContext().startActivity(
									locationIntent);
						}
					});

			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PostUrlActionHandler.this.completePostAction();
						}
					});

			builder.show();
			break;

		default:
			throw new IllegalStateException("Unknown location fetcher failure type");
		}
	}
}
