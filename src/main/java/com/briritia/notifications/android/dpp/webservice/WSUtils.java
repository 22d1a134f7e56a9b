/*
 * Static helpers for calling the web service over HTTP. getResponseBody reads a response entity
 * into a string. makeJsonRequest builds a form-encoded POST, runs it on a fresh client, passes the
 * response to getResponseBody and parses the text as a JSON object. Each request gets its own
 * client, which is shut down afterwards, so calls share no connection state.
 */
package com.briritia.notifications.android.dpp.webservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class WSUtils {

    /**
     * Reads the entity line by line and rejoins the lines with "\n", so a body of "a\r\nb" comes
     * back as "a\nb\n" with a trailing newline. Returns null when the response has no entity and
     * throws IllegalArgumentException for a null response. The reader decodes with the platform
     * default charset.
     */
    public static String getResponseBody(HttpResponse response) throws IOException {
        if (response == null) {
            throw new IllegalArgumentException("response must not be null");
        }

        HttpEntity entity = response.getEntity();
        if (entity != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            StringBuilder responseBuilder = new StringBuilder();
            String line = null;
            try {
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line + "\n");
                }
            } finally {
                // Closing in finally releases the entity stream even when readLine throws partway
                // through.
                reader.close();
            }
            return responseBuilder.toString();
        } else {
            return null;
        }
    }

    /**
     * Posts the parameters form-encoded and parses the reply as a JSON object. Returns null when
     * there is no response or no body, or on any I/O or JSON parse error, so callers must check for
     * null.
     */
    public static JSONObject makeJsonRequest(String url, List<NameValuePair> postParams) {
        // A new client per call; its connection manager is shut down in finally, so it is never
        // reused after this method returns.
        HttpClient client = new DefaultHttpClient();
        HttpPost postRequest = new HttpPost(url);
        JSONObject json = null;
        try {
            // Building the form entity can throw an UnsupportedEncodingException, which is an
            // IOException and is caught below.
            HttpEntity entity = new UrlEncodedFormEntity(postParams);
            postRequest.setEntity(entity);
            HttpResponse response = client.execute(postRequest);
            if (response == null) {
                return null;
            }
            String responseBody = getResponseBody(response);
            if (responseBody == null) {
                return null;
            }
            json = new JSONObject(responseBody);
        } catch (JSONException e) {
            Log.e("UwnNotifier", "Error parsing JSON response", e);
        } catch (IOException e) {
            Log.e("UwnNotifier", "Error communicating with web service", e);
        } finally {
            // Runs on every path, including the early null returns inside the try.
            client.getConnectionManager().shutdown();
        }
        return json;
    }
}
