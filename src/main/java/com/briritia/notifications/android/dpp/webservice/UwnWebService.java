/*
 * Talks to the notification web service at ConfigConstants.WEB_SERVICE_URL_BASE and stores what it
 * returns. Most calls send form parameters through WSUtils.makeJsonRequest and read fields from
 * the JSON reply, treating a null reply or a parse error as failure. getUnreadMessages writes each
 * fetched message, its actions and their options into the content provider as a chain of inserts,
 * with each returned URI becoming the parent path of the next, and then alerts the user.
 * getApplicationSettings copies server settings into default shared preferences, and
 * postParamsToUrl posts with its own HTTP client and returns a UwnPostResponse.
 */
package com.briritia.notifications.android.dpp.webservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.generated.ConfigConstants;
import com.briritia.notifications.android.dpp.provider.NotificationActionTable;
import com.briritia.notifications.android.dpp.provider.NotificationTable;
import com.briritia.notifications.android.dpp.utility.JSONFlattener;
import com.briritia.notifications.android.dpp.utility.NotificationDisplayManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UwnWebService {
    /**
     * Used for shared preferences, the content resolver and the application object;
     * getUnreadMessages casts its application context to UwnNotifierApplication.
     */
    private Context context;

    public UwnWebService(Context context) {
        this.context = context;
    }

    public boolean refreshKey(String deviceId) {
        // A null or empty id registers the device under the placeholder pullModel, so the key sent
        // is ANDROID_C2DM_ID:pullModel.
        if ((deviceId == null) || ("".equals(deviceId))) {
            deviceId = "pullModel";
        }

        String urlString = String.format("%srefreshDevice", ConfigConstants.WEB_SERVICE_URL_BASE);

        // An unset recipient id is sent as an empty userGuid.
        String recipientId = PreferenceManager.getDefaultSharedPreferences(context).getString("recipient_id", "");

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userGuid", recipientId));
        params.add(new BasicNameValuePair("key", "ANDROID_C2DM_ID:" + deviceId)); // will be pullModel if using pull
        params.add(new BasicNameValuePair("applicationId", ConfigConstants.UWN_APP_ID));
        params.add(new BasicNameValuePair("deviceType", "ANDROID"));

        boolean result = false;

        JSONObject jsonResponse = WSUtils.makeJsonRequest(urlString, params);
        if (jsonResponse != null) {
            try {
                // The result is false when there is no reply, or when returnValue is missing or
                // cannot be read as a boolean.
                result = jsonResponse.getBoolean("returnValue");
            }
            catch (JSONException ex) {
                Log.e("UwnNotifier", "Error parsing JSON response", ex);
            }
        }

        return result;
    }

    public int getUnreadMessages() {
        int messageCount = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAuthenticated = prefs.getBoolean("authenticated", false);
        // Nothing is fetched, and 0 is returned, unless authenticated is true and a recipient_id
        // is stored.
        if (isAuthenticated) {
            String recipId = PreferenceManager.getDefaultSharedPreferences(context).getString("recipient_id", null);
            if (recipId == null) {
                return 0;
            }

            String urlString = String.format("%sgetUnreadMessages", ConfigConstants.WEB_SERVICE_URL_BASE);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("userId", recipId));

            JSONObject jsonResponse = WSUtils.makeJsonRequest(urlString, params);
            if (jsonResponse != null) {
                try {
                    // Expects an array at data.messages; a reply without it returns 0 through the
                    // JSONException handler.
                    JSONArray messages = jsonResponse.getJSONObject("data").getJSONArray("messages");

                    messageCount = messages.length();
                    for (int idx = 0; idx < messageCount; ++idx) {
                        JSONObject message = messages.getJSONObject(idx);

                        // Messages are inserted one at a time; when a later one fails to parse, 0
                        // is returned but the rows stored before it remain.
                        createNotificationFromJSONObject(message);
                    }
                }
                catch (JSONException ex) {
                    Log.e("UwnNotifier", "Error parsing JSON response", ex);
                    return 0;
                }

                // Alerts only when at least one message arrived; an active polling manager selects
                // the toast, otherwise the status-bar notification is shown.
                if (messageCount > 0) {
                    UwnNotifierApplication app = (UwnNotifierApplication)context.getApplicationContext();
                    NotificationDisplayManager.show(app, app.getPollingManager().isActive());
                }
            }
        }

        return messageCount;
    }

    public boolean markMessageAsRead(String msgGuid) {
        String urlString = String.format("%ssetMessagesRead", ConfigConstants.WEB_SERVICE_URL_BASE);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("guid", msgGuid));

        boolean success = false;

        JSONObject jsonResponse = WSUtils.makeJsonRequest(urlString, params);
        if (jsonResponse == null) {
            return success;
        }

        String status = null;
        try {
            status = jsonResponse.getString("status");
        }
        catch (JSONException ex) {
            Log.e("UwnNotifier", "Error parsing JSON response", ex);
        }

        // Success only when the reply's status equals success ignoring case; a null reply, a
        // missing status or any other value gives false.
        if ((status != null) && (status.equalsIgnoreCase("success"))) {
            success = true;
        }

        return success;
    }

    public void getApplicationSettings() {
        String urlString = String.format("%sgetApplicationSettings", ConfigConstants.WEB_SERVICE_URL_BASE);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("applicationId", ConfigConstants.UWN_APP_ID));

        JSONObject jsonResponse = WSUtils.makeJsonRequest(urlString, params);
        Map<String, String> settingsMap = null;
        if (jsonResponse != null) {
            try {
                // Only the settings object is used; a reply without it logs the error and leaves
                // preferences unchanged.
                JSONObject settingsJson = jsonResponse.getJSONObject("settings");

                settingsMap = JSONFlattener.flatten(settingsJson);
            }
            catch (JSONException ex) {
                Log.e("UwnNotifier", "Error parsing JSON response", ex);
            }

            if (settingsMap != null) {
                SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                Set<String> keys = settingsMap.keySet();
                // Every flattened setting is stored as a string under its dotted path, overwriting
                // any earlier value; for example {"poll":{"interval":30}} stores "30" under
                // poll.interval. Keys the server no longer sends keep their old values.
                for (String key : keys) {
                    String value = settingsMap.get(key);

                    prefEditor.putString(key, value);
                }

                // commit writes the preferences synchronously before this method returns.
                prefEditor.commit();
            }
        }
    }

    /**
     * Posts params as a form-encoded body and maps the JSON reply. Returns null when the post
     * fails or the reply is not a success, so that callers show their failure message.
     */
    public UwnPostResponse postParamsToUrl(List<NameValuePair> params, String urlString) {
        // Each call gets a new client, and the finally block shuts its connection manager down.
        HttpClient client = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(urlString);

        HttpEntity entity;
        try {
            entity = new UrlEncodedFormEntity(params);
        }
        catch (UnsupportedEncodingException ex) {
            // Rethrown unchecked; this happens before the try below, so it reaches the caller
            // instead of being logged.
            throw new IllegalArgumentException(ex);
        }

        postRequest.setEntity(entity);

        UwnPostResponse uwnResponse = null;
        try {
            HttpResponse response = client.execute(postRequest);

            // Convert response from http to JSONObject
            String responseString = WSUtils.getResponseBody(response);
            // A reply that is not JSON, or whose status is not success, throws here and is caught
            // below, which leaves uwnResponse null.
            uwnResponse = new UwnPostResponse(new JSONObject(responseString));
        }
        catch (Exception ex) {
            StringBuilder error = new StringBuilder("Error posting data: ");
            // The log lists every posted name and value, one per line, followed by the target URL.
            for (NameValuePair nvp : params) {
                error.append("name: ");
                error.append(nvp.getName());
                error.append(" value: ");
                error.append(nvp.getValue());
                error.append("\n");
            }

            error.append("to url: ");
            error.append(urlString);

            Log.e("UwnNotifier", error.toString(), ex);
        }
        finally {
            client.getConnectionManager().shutdown();
        }

        return uwnResponse;
    }

    private void createNotificationFromJSONObject(JSONObject dictionary) throws JSONException {
        // subject, body, messageId and time are all required; a missing one throws JSONException
        // before anything is inserted for this message.
        String title = dictionary.getString("subject");
        String body = dictionary.getString("body");
        String messageId = dictionary.getString("messageId");
        // time is read as a double, so a number or a numeric string is accepted for the received
        // column.
        Double time = dictionary.getDouble("time");

        ContentValues values = new ContentValues();
        values.put(NotificationTable.TITLE, title);
        values.put(NotificationTable.BODY, body);
        values.put(NotificationTable.MESSAGE_GUID, messageId);
        values.put(NotificationTable.RECEIVED_DATE, time);
        // New messages are stored unread.
        values.put(NotificationTable.READ, false);

        Uri notificationsUri = Uri.parse(NotificationTable.CONTENT_URI);
        // The returned row URI becomes the parent path for this message's action inserts.
        Uri notificationUri = context.getContentResolver().insert(notificationsUri, values);

        // Actions that are null or not an array count as none.
        JSONArray actions = dictionary.optJSONArray("actions");
        if (actions != null) {
            for (int idx = 0; idx < actions.length(); ++idx) {
                // An entry that is not an object throws JSONException and stops the remaining
                // actions, after the notification row has already been inserted.
                JSONObject action = actions.getJSONObject(idx);

                createNotificationActionFromJSONObject(notificationUri, action);
            }
        }
    }

    private void createNotificationActionFromJSONObject(Uri notificationUri, JSONObject action) throws JSONException {
        ContentValues values = new ContentValues();

        String displayText = action.getString("displayText");
        values.put("display_text", displayText);

        // Chooses the type. A uri with backgroundRequest true is POST_URL and may carry
        // extra_data, and any other uri is GET_URL. With no uri, a phoneNumber is PHONE_CALL, and
        // an action with neither is still inserted with only display_text.
        if (action.has("uri")) {
            String uri = action.getString("uri");
            values.put("action_data", uri);

            if (action.has("backgroundRequest") && action.getBoolean("backgroundRequest")) {
                values.put("action_type", NotificationActionTable.ActionType.POST_URL.name());

                if (action.has("extraData")) {
                    String extraData = action.getString("extraData");
                    values.put("extra_data", extraData);
                }
            }
            else {
                values.put("action_type", NotificationActionTable.ActionType.GET_URL.name());
            }
        }
        else {
            if (action.has("phoneNumber")) {
                String phoneNumber = action.getString("phoneNumber");
                values.put("action_data", phoneNumber);
                values.put("action_type", NotificationActionTable.ActionType.PHONE_CALL.name());
            }
        }

        // Inserted at the notification's row URI with notification_actions appended; the URI
        // returned becomes the parent for this action's options.
        Uri actionsUri = Uri.withAppendedPath(notificationUri, "notification_actions");
        Uri notificationActionUri = context.getContentResolver().insert(actionsUri, values);

        if (action.has("options")) {
            JSONObject options = action.getJSONObject("options");
            // names is null for an empty options object, which then adds no options.
            JSONArray names = options.names();

            if (names != null) {
                for (int idx = 0; idx < names.length(); ++idx) {
                    String name = names.getString(idx);
                    // Each option value is read as a string and stored with its name as one option
                    // row.
                    String value = options.getString(name);

                    createNotificationActionOptionFromNameAndValue(notificationActionUri, name, value);
                }
            }
        }
    }

    private void createNotificationActionOptionFromNameAndValue(Uri notificationActionUri, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);

        // Options are inserted at the action's returned URI with notification_action_options
        // appended.
        Uri optionsUri = Uri.withAppendedPath(notificationActionUri, "notification_action_options");
        context.getContentResolver().insert(optionsUri, values);
    }
}
