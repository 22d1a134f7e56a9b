/*
 * Click handler that opens its url either in an external viewer or in ActionWebView, chosen by an
 * external attribute.
 */
package com.briritia.notifications.android.dpp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.briritia.notifications.android.dpp.activity.ActionWebView;

import java.util.List;

import org.apache.http.NameValuePair;

public class GetUrlActionHandler extends AbstractActionHandler {

	private boolean isExternal = false;

	public GetUrlActionHandler(Context context, String displayText, String url, List<NameValuePair> attributes) {
		super(context, displayText, url);

		// Matches name and value ignoring case, so External=TRUE sets it; the last external entry
		// wins. The list must not be null.
		for (NameValuePair nvp : attributes) {
			String name =nvp.getName();
			String value = nvp.getValue();
			if (name.equalsIgnoreCase("external")) {
				isExternal = value.equalsIgnoreCase("true");
			}
		}
	}

	@Override
	protected void handleAction() {
		String urlString = getActionData();
		Intent intent;

		if (isExternal) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		} else {
			// Passes the url and the display text as the action_data and display_text extras.
			intent = new Intent(getContext(), ActionWebView.class);
			intent.putExtra("action_data", urlString);
			intent.putExtra("display_text", this.getDisplayText());
		}
		getContext().startActivity(intent);
	}
}
