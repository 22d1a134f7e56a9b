/*
 * Base click listener holding a context, a display text and an action string; each click on the
 * view it is attached to runs the subclass's handleAction.
 */
package com.briritia.notifications.android.dpp;

import android.content.Context;
import android.view.View;

public abstract class AbstractActionHandler implements View.OnClickListener {
	
	private Context context;
	private String actionData;
	private String displayText;
	
	public AbstractActionHandler(Context activity, String displayText, String actionData) {
		this.context = activity;
		this.actionData = actionData;
		this.displayText = displayText;
	}
	
	@Override
	public void onClick(View button) {
		handleAction();
	}
	
	/**
	 * Runs on each click; subclasses read their data through the getters.
	 */
	protected abstract void handleAction();
	
	public Context getContext() {
		return context;
	}
	
	public String getActionData() {
		return actionData;
	}
	
	public String getDisplayText() {
		return displayText;
	}
}
