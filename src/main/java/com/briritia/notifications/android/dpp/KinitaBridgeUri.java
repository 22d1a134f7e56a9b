package com.briritia.notifications.android.dpp;

import android.net.Uri;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class KinitaBridgeUri {

	public static final String SCHEME = "kinita";
	private static final String TYPE_STRING_MEDIA_UPLOAD = "mediaupload";
	private static final String TYPE_STRING_SEND_LOCATION = "sendlocation";
	private static final String TYPE_STRING_GET_MESSAGES = "getmessages";
	private static final String TYPE_STRING_OPEN_EXTERNAL = "openexternal";
	
	public enum KinitaBridgeUriType {
		KINITA_BRIDGE_URI_TYPE_MEDIA_UPLOAD,
		KINITA_BRIDGE_URI_TYPE_SEND_LOCATION,
		KINITA_BRIDGE_URI_TYPE_GET_MESSAGES,
		KINITA_BRIDGE_URI_TYPE_OPEN_EXTERNAL
	}
	
	public static boolean isKinitaBridgeUri(Uri uri) {
		return uri == null ? false : uri.getScheme().equalsIgnoreCase(SCHEME);
	}

	private KinitaBridgeUriType type;
	private Map<String, String> paramMap;
	
	public KinitaBridgeUri(Uri uri) {
		
		if (!isKinitaBridgeUri(uri)) {
			throw new IllegalArgumentException("uri " + uri.toString() + " is not a kinita bridge uri.");
		}
		
		String bridgeType = uri.getHost();
		
		if (bridgeType.equalsIgnoreCase(TYPE_STRING_MEDIA_UPLOAD)) {
			type =KinitaBridgeUriType.KINITA_BRIDGE_URI_TYPE_MEDIA_UPLOAD;
		} else if (bridgeType.equalsIgnoreCase(TYPE_STRING_SEND_LOCATION)) {
			type = KinitaBridgeUriType.KINITA_BRIDGE_URI_TYPE_SEND_LOCATION;
		} else if (bridgeType.equalsIgnoreCase(TYPE_STRING_GET_MESSAGES)) {
			type = KinitaBridgeUriType.KINITA_BRIDGE_URI_TYPE_GET_MESSAGES;
		} else if (bridgeType.equalsIgnoreCase(TYPE_STRING_OPEN_EXTERNAL)) {
			type = KinitaBridgeUriType.KINITA_BRIDGE_URI_TYPE_OPEN_EXTERNAL;
		} else {
			throw new IllegalArgumentException(bridgeType + " is not a valid bridge type.");
		}
		
		paramMap = new HashMap<String, String>();
		initParameters(uri.getEncodedQuery());
	}
	
	public KinitaBridgeUriType getType() {
		return type;
	}
	
	/**
	 * Returns a read-only view; it still reflects the map but cannot change it.
	 */
	public Map<String, String> getParameters() {
		return Collections.unmodifiableMap(paramMap);
	}
	
	/**
	 * Splits on & and keeps the later value for a repeated name; names stay encoded while values
	 * are URL-decoded, so + becomes a space. An empty query gives one entry with an empty name and
	 * value.
	 */
	private void initParameters(String encodedQuery) {
		if (encodedQuery != null) {
			String pairs[] = encodedQuery.split("&");
			for (String s : pairs) {
				// A value keeps any further '='; a parameter without one has the empty value.
				String tokens[] = s.split("=", 2);
				String paramName = tokens[0];
				String paramValue = tokens.length > 1 ? URLDecoder.decode(tokens[1]) : "";
				paramMap.put(paramName, paramValue);
			}
		}
	}
}
