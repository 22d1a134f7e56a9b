/*
 * Classifies a server's JSON reply to a posted form as a URL to show, a phone number to call, a
 * message, or empty, and keeps the matching string. The reply is first flattened with
 * JSONFlattener, so only top-level keys match these names.
 */
package com.briritia.notifications.android.dpp.webservice;

import com.briritia.notifications.android.dpp.utility.JSONFlattener;

import java.util.Map;

import org.json.JSONObject;

public class UwnPostResponse {
    public enum UwnPostResponseType {
        UWN_POST_RESPONSE_TYPE_EMPTY,
        UWN_POST_RESPONSE_TYPE_MESSAGE,
        UWN_POST_RESPONSE_TYPE_URL,
        UWN_POST_RESPONSE_TYPE_PHONE_NUMBER
    }
    private UwnPostResponseType type;
    private String value;

    public UwnPostResponse() {
        this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_EMPTY;
        this.value = null;
    }

    public UwnPostResponse(JSONObject jsonObject) {
        Map<String, String> responseMap = JSONFlattener.flatten(jsonObject);
        // A status other than success, compared without regard to case, is rejected with
        // IllegalArgumentException.
        if (!responseMap.get("status").equalsIgnoreCase("success")) {
            throw new IllegalArgumentException("json object doesnt not represent a UwnPostResponse");
        }

        // The first present key wins, in the order displayUrl, phoneCall, message, so a reply
        // holding both displayUrl and message becomes a URL response. A JSON null flattens to the
        // string "null" and so still counts as present.
        String displayUrl = responseMap.get("displayUrl");
        if (displayUrl != null) {
            this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_URL;
            this.value = displayUrl;
        }
        else {
            String phoneCall = responseMap.get("phoneCall");
            if (phoneCall != null) {
                this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_PHONE_NUMBER;
                this.value = phoneCall;
            }
            else {
                String message = responseMap.get("message");
                if (message != null) {
                    this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_MESSAGE;
                    this.value = message;
                }
                else {
                    this.type = UwnPostResponseType.UWN_POST_RESPONSE_TYPE_EMPTY;
                    this.value = null;
                }
            }
        }
    }

    public UwnPostResponseType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
