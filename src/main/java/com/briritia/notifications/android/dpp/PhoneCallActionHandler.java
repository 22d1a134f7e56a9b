/*
 * Handles a tel: action by building a call URI from the action data and starting ACTION_CALL,
 * which places the call directly and needs the call-phone permission.
 */
package com.briritia.notifications.android.dpp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * AbstractActionHandler implementation to handle a tel: action
 *
 */
public class PhoneCallActionHandler extends AbstractActionHandler {

	public PhoneCallActionHandler(Context context, String displayText,
			String actionData) {
		super(context, displayText, actionData);
	}

	@Override
	protected void handleAction() {
		String phoneNumber = this.getActionData();
		// For example, action data "5550100" gives "tel:5550100".
		Uri callUri = Uri.parse(String.format("tel:%s", phoneNumber));
		Intent call = new Intent(Intent.ACTION_CALL, callUri);
		
		this.getContext().startActivity(call);
	}

}
