/*
 * Handles navigation and load errors for an in-app WebView, turning links with the kinita scheme
 * into native actions: picking and uploading an image, sending the device location after a
 * confirmation, fetching unread messages, or opening a link outside the app. A picked image comes
 * back through processedActivityResult, and a location comes back through the
 * LocationFetcherDelegate callbacks. Both then post to the url parameter of the bridge link saved
 * in currentBridgeUri. The reply to either post ends in processPostResponse, which loads a page,
 * opens the dialer or shows a dialog. A failed page load sets a preference flag, and the next
 * finished load uses it to clear the back history.
 */
package com.briritia.notifications.android.dpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briritia.notifications.android.dpp.webservice.UwnPostResponse;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;
import com.briritia.notifications.android.dpp.webservice.task.PostParamsTask;
import com.briritia.notifications.android.dpp.webservice.task.UploadImageTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CaptiveWebViewClient extends WebViewClient implements LocationFetcherDelegate, UploadImageTask.Delegate {
	
	/**
	 * Bridge link of the last upload or location request; uploadImage and fetchLocationCompleted
	 * read its url parameter, so it must be set before the image result or the location arrives.
	 */
	private KinitaBridgeUri currentBridgeUri;
	private Activity activity;
	private WebView webView;
	/**
	 * When true, a failed load sets the home_needs_refresh preference and the next finished load
	 * clears the history.
	 */
	private boolean managesHomeRefresh;
	private LocationFetcher locationFetcher;
	
	private static final int ACTIVITY_RESULT_BASE = 1000;
	/**
	 * Equal to the base, so the request-code range 1000 to 1000 holds only the image-pick code.
	 */
	public static final int ACTIVITY_RESULT_MAX = ACTIVITY_RESULT_BASE;
	
	public static final int ACTIVITY_RESULT_CODE_SELECT_IMAGE = ACTIVITY_RESULT_BASE + 0;
	
	public CaptiveWebViewClient(Activity activity, WebView webView, boolean homeRefresh) {
		this.activity = activity;
		this.webView = webView;
		this.managesHomeRefresh = homeRefresh;
		this.locationFetcher = new LocationFetcher(activity, this);
	}
	
	public Activity getActivity() {
		return this.activity;
	}
	
	/**
	 * Returns true for request codes this client owns and false for those left to the caller; with
	 * base and max both 1000, only 1000 matches. A cancelled pick is still claimed but uploads
	 * nothing.
	 */
	public boolean processedActivityResult(int requestCode, int resultCode, Intent data) {
		boolean processed = false;
		if (requestCode <= ACTIVITY_RESULT_BASE && requestCode >= ACTIVITY_RESULT_MAX) {
			processed = true;
			if (resultCode == Activity.RESULT_OK) {
				if (requestCode == ACTIVITY_RESULT_CODE_SELECT_IMAGE) {
					uploadImage(data.getData());
				}
			}
		}
		return processed;
	}
	
	/**
	 * Every branch returns true, so the WebView never loads the url by itself; ordinary pages are
	 * loaded by handleNonKinitaUrl, and bridge links are acted on here and never loaded.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String urlString) {
		Uri uri = Uri.parse(urlString);
		
		if (!KinitaBridgeUri.isKinitaBridgeUri(uri)) {
			handleNonKinitaUrl(webView, urlString);
		} else {
			KinitaBridgeUri bridgeUri;
			try {
				bridgeUri = new KinitaBridgeUri(uri);
			} catch (IllegalArgumentException e) {
				Log.e("UwnNotifier", "Unknown bridge link: " + urlString);
				return true;
			}
			
			switch (bridgeUri.getType()) {
			case KINITA_BRIDGE_URI_TYPE_MEDIA_UPLOAD:
				// Saved before the picker opens; the picked image arrives later in
				// processedActivityResult with request code 1000.
				currentBridgeUri = bridgeUri;
				Intent mediaIntent = new Intent(Intent.ACTION_PICK);
				mediaIntent.setType("image/*");
				activity.startActivityForResult(mediaIntent, ACTIVITY_RESULT_CODE_SELECT_IMAGE);
				break;
			case KINITA_BRIDGE_URI_TYPE_GET_MESSAGES:
				// The application object must be a UwnNotifierApplication, or the cast throws.
				UwnWebService service = ((UwnNotifierApplication)activity.getApplicationContext()).getWebService();
				service.getUnreadMessages();
				break;
			case KINITA_BRIDGE_URI_TYPE_OPEN_EXTERNAL:
				String externalUrl = bridgeUri.getParameters().get("url");
				// A link without a url, or one that no app opens, is logged and dropped.
				try {
					Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalUrl));
					activity.startActivity(externalIntent);
				} catch (RuntimeException e) {
					Log.e("UwnNotifier", "Unable to open external url " + externalUrl, e);
				}
				break;
			case KINITA_BRIDGE_URI_TYPE_SEND_LOCATION:
				// Saved now; fetchLocationCompleted reads its url when the fix arrives, after the
				// user taps yes.
				currentBridgeUri = bridgeUri;
				// The location goes out only when the user agrees to send it to that address.
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(activity.getString(R.string.location_send_confirm, bridgeUri.getParameters().get("url")));
				builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						locationFetcher.fetchLocation();
					}
				});
				builder.setNegativeButton(R.string.no, null);
				builder.show();
				break;
			}
		}
		return true;
	}
	
	/**
	 * On the managing client the flag is written with a synchronous commit, so the next
	 * onPageFinished finds it; clearView then blanks the failed content.
	 */
	@Override
	public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
		Log.e("UwnNotifier", "onReceivedError: errorCode = " + errorCode);
		Log.e("UwnNotifier", description);
		showPageLoadErrorDialog();
		if (managesHomeRefresh) {
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			prefsEditor.putBoolean("home_needs_refresh", true);
			prefsEditor.commit();
		}
		webView.clearView();
	}
	
	/**
	 * Calls super first; when the flag is present the back history is cleared and the flag
	 * removed, so this happens once per error.
	 */
	@Override
	public void onPageFinished(WebView webView, String url) {
		super.onPageFinished(webView, url);
		if (managesHomeRefresh) {
			SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (defPrefs.contains("home_needs_refresh")) {
				webView.clearHistory();
				defPrefs.edit().remove("home_needs_refresh").commit();
			}
		}
	}
	
	/**
	 * Posts latitude and longitude as decimal strings, for example 52.5 and 13.4, to the url
	 * parameter of the saved bridge link.
	 */
	@Override
	public void fetchLocationCompleted(Location location) {
		String urlString = currentBridgeUri.getParameters().get("url");
		
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add(new BasicNameValuePair("latitude", Double.toString(location.getLatitude())));
		postParams.add(new BasicNameValuePair("longitude", Double.toString(location.getLongitude())));
		
		// The post runs on a worker thread; a failure gives null, which shows the error.
		new PostParamsTask(getActivity(), postParams, urlString) {
			@Override
			protected void onPostExecute(UwnPostResponse response) {
				processPostResponse(response, R.string.location_send_default_success, R.string.location_send_error);
			}
		}.execute();
	}
	
	/**
	 * Both failure types, providers off or a timeout with no fix, show the same error.
	 */
	@Override
	public void fetchLocationFailed(LocationFetcher.LocationFetcherFailureType failureType) {
		showSimpleAlertDialog(R.string.location_send_error);
	}
	
	/**
	 * The upload reply takes the same path as the location reply, with the media strings.
	 */
	@Override
	public void uploadImageCompleted(UwnPostResponse uploadResponse) {
		processPostResponse(uploadResponse, R.string.media_send_default_success, R.string.media_send_error);
	}
	
	/**
	 * Opens the image stream and hands it, with its MIME type, display name and the saved bridge
	 * url, to an UploadImageTask, leaving the stream open for the task. Any exception on the way
	 * shows the error and closes the stream here.
	 */
	private void uploadImage(Uri imageUri) {
		InputStream is = null;
		try {
			ContentResolver cr = getActivity().getContentResolver();
			is = cr.openInputStream(imageUri);
			String urlString = currentBridgeUri.getParameters().get("url");
			String dataType = cr.getType(imageUri);
			
			String filename = getFilenameFromImageUri(imageUri);
			
			UploadImageTask task = new UploadImageTask(this, getActivity());
			task.execute(new UploadImageTask.Payload[] { new UploadImageTask.Payload(is, dataType, filename, urlString) });
		} catch (Exception e) {
			Log.e("UwnNotifier", "Error sending photo", e);
			showSimpleAlertDialog(R.string.media_send_error);
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException closeError) {
				Log.e("UwnNotifier", "Error closing photo", closeError);
			}
		}
	}
	
	private void showPageLoadErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.network_error);
		builder.setMessage(R.string.homeview_error_dialog_message);
		builder.setPositiveButton(R.string.close, null);
		builder.show();
	}
	
	private void showSimpleAlertDialog(int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.close, null);
		builder.show();
	}
	
	private void showSimpleAlertDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message);
		builder.setPositiveButton(R.string.close, null);
		builder.show();
	}
	
	/**
	 * Reads the DISPLAY_NAME column of the first row and returns null when the query gives no
	 * cursor or no rows; managedQuery ties the cursor to the activity's lifecycle.
	 */
	private String getFilenameFromImageUri(Uri uri) {
		String filename = null;
		String[] filenameColumn = { MediaStore.Images.Media.DISPLAY_NAME };
		
		Cursor filenameCursor = getActivity().managedQuery(uri, filenameColumn, null, null, null);
		if (filenameCursor != null && filenameCursor.moveToFirst()) {
			filename = filenameCursor.getString(0);
		}
		return filename;
	}
	
	/**
	 * A null response shows the error string; otherwise the response type picks the action, for
	 * example a URL reply loads that page in this WebView and an empty reply shows the default
	 * success text.
	 */
	private void processPostResponse(UwnPostResponse response, int defaultSuccessStringId, int errorStringId) {
		
		if (response == null) {
			showSimpleAlertDialog(errorStringId);
		} else {
			switch (response.getType()) {
			case UWN_POST_RESPONSE_TYPE_URL:
				String responseUrl = response.getValue();
				webView.loadUrl(responseUrl);
				break;
			
			case UWN_POST_RESPONSE_TYPE_PHONE_NUMBER:
				// The dialer shows the server's number; the user places the call.
				Uri callUri = Uri.parse(String.format("tel:%s", response.getValue()));
				Intent intent = new Intent(Intent.ACTION_DIAL, callUri);
				getActivity().startActivity(intent);
				break;
			
			case UWN_POST_RESPONSE_TYPE_MESSAGE:
				showSimpleAlertDialog(response.getValue());
				break;
			
			case UWN_POST_RESPONSE_TYPE_EMPTY:
				showSimpleAlertDialog(defaultSuccessStringId);
				break;
			// A type not handled above throws IllegalStateException.
			default:
				throw new IllegalStateException("unknown Uwn Post Response Type: " + response.getType().name());
			}
		}
	}
	
	/**
	 * tel links open the dialer, mailto and geo links open an app that views them, and a missing
	 * app is only logged; any other url loads in the same WebView. The prefix checks are
	 * case-sensitive, so TEL:123 falls through to loadUrl.
	 */
	private void handleNonKinitaUrl(WebView webView, String urlString) {
		Uri uri = Uri.parse(urlString);
		
		if (urlString.startsWith("tel:")) {
			try {
				Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
				dialerIntent.setData(uri);
				activity.startActivity(dialerIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("UwnNotifier", "Unable to initiate dialer");
			}
		} else if (urlString.startsWith("mailto:")) {
			try {
				Intent mailerIntent = new Intent(Intent.ACTION_VIEW);
				mailerIntent.setData(uri);
				activity.startActivity(mailerIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("UwnNotifier", "Unable to initiate mail application");
			}
		} else if (urlString.startsWith("geo:")) {
			try {
				Intent mapIntent = new Intent(Intent.ACTION_VIEW);
				mapIntent.setData(uri);
				activity.startActivity(mapIntent);
			} catch (ActivityNotFoundException e) {
				Log.e("UwnNotifier", "Unable to initiate mapping application");
			}
		} else {
			webView.loadUrl(urlString);
		}
	}
}
