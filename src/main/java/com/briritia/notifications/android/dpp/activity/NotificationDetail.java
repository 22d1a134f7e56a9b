package com.briritia.notifications.android.dpp.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritia.notifications.android.dpp.GetUrlActionHandler;
import com.briritia.notifications.android.dpp.PhoneCallActionHandler;
import com.briritia.notifications.android.dpp.PostUrlActionHandler;
import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.UwnNotifierApplication;
import com.briritia.notifications.android.dpp.provider.NotificationActionTable;
import com.briritia.notifications.android.dpp.utility.NameValuePairListUtilities;
import com.briritia.notifications.android.dpp.webservice.UwnWebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Shows one notification given by the intent's data URI, marks it read, and adds one button for
 * each of its actions.
 */
public class NotificationDetail extends ActiveActivity {

	private TextView subject;
	private TextView received;
	private TextView body;

	private ViewGroup buttonPanel;

	/* (non-Javadoc)
	 * @see com.briritia.notifications.android.dpp.activity.ActiveActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.notification_detail);

		this.setTitle(R.string.notification_detail_title);

		this.subject = (TextView) this.findViewById(R.id.subject);
		this.received = (TextView) this.findViewById(R.id.received);
		this.body = (TextView) this.findViewById(R.id.body);
		this.buttonPanel = (ViewGroup) this.findViewById(R.id.buttonPanel);

		// Get the notification from the ID
		Uri notificationUri = this.getIntent().getData();
		// Without a data URI there is no notification to show, so the activity fails instead of
		// showing an empty screen.
		if(notificationUri == null) {
			throw new RuntimeException("Invalid notification id");
		}

		// Get the notification
		Cursor notificationCur = this.managedQuery(notificationUri, null, null, null, null);
		// Only the first row is used. Both populateFields and markNotificationRead read from this
		// position.
		notificationCur.moveToFirst();

		// Populate the fields of the screen from the notification
		populateFields(notificationCur);

		// If the notification hasn't been read yet, mark it as read
		markNotificationRead(notificationCur, notificationUri);

		// A notification's actions are read from a child path of its own URI.
		Uri actionsUri = Uri.withAppendedPath(notificationUri, "notification_actions");
		populateButtons(actionsUri);
	}

	/**
	 * Populate the fields based on the given cursor
	 * 
	 * @param cursor
	 */
	protected void populateFields(Cursor cursor) {
		this.subject.setText(cursor.getString(cursor.getColumnIndex("title")));

		long receivedStamp = cursor.getLong(cursor.getColumnIndex("received"));
		Date receivedDate = new Date(receivedStamp);
		String dateText = DateFormat.getDateFormat(this).format(receivedDate);
		String timeText = DateFormat.getTimeFormat(this).format(receivedDate);
		this.received.setText(dateText + " " + timeText);

		this.body.setText(cursor.getString(cursor.getColumnIndex("body")));
	}

	/**
	 * Adds a button to the button panel for each action of the notification
	 * 
	 * @param actionsUri
	 */
	protected void populateButtons(Uri actionsUri) {

		Cursor actionsCur = this.managedQuery(actionsUri, null, null, null, null);
		actionsCur.moveToFirst();

		int buttonCount = actionsCur.getCount();

		// With zero actions the panel stays empty. With exactly one, the button goes straight into
		// the panel at full width, so no row layout is needed.
		if(buttonCount == 0) {
			// Nothing to do
		} else if(buttonCount == 1) {
			// Special case for the view itself
			List<NameValuePair> options = actionOptionsFromCursor(actionsCur, actionsUri);
			buttonPanel.addView(buildButtonFromCursor(actionsCur, options));
		} else {

			/*
			 * For rendering buttons, we want the following:
			 *   1. A long button is rendered on it's own line, using full screen width
			 *   2. A button that would begin a new line is rendered on it's own line if it is the last one
			 *      or if it is followed by a long button
			 *   3. Other buttons are rendered side-by-side in pairs, each taking up 50% of screen width
			 */

			LinearLayout currentLine = null;
			// newLine is true when the next button placed side by side would start a new row. For
			// example, with four normal buttons A, B, C, D, the rows are A|B and C|D. With A, B,
			// C, C is last on a new row, so it gets full width.
			boolean newLine = true;
			// moveToFirst has already run, so the cursor is moved back before the first row.
			// moveToNext then visits every row, including the first.
			actionsCur.moveToPosition(-1);
			while(actionsCur.moveToNext()) {

				/*
				 * Get the options for making this button
				 */
				List<NameValuePair> options = actionOptionsFromCursor(actionsCur, actionsUri);

				/*
				 * Figure out if the button needs the full width
				 */
				boolean fullWidth = NameValuePairListUtilities.containsName(options, "longbutton")
						|| (actionsCur.isLast() && newLine);

				// This branch only runs when isLast was false, because a last button on a new row
				// is already full width. The lookahead therefore always has a next row to read.
				// Only a button that would start a row is checked, since a second button in a row
				// can't be followed on that row.
				if(!fullWidth && newLine) {
					// If the next button is long, this one can't share a line with it
					actionsCur.moveToNext();
					List<NameValuePair> nextButtonOptions = actionOptionsFromCursor(actionsCur, actionsUri);
					boolean nextLongButton = NameValuePairListUtilities.containsName(nextButtonOptions, "longbutton");
					fullWidth = nextLongButton;

					// Move the cursor back
					actionsCur.moveToPrevious();
				}

				/*
				 * Put the button in the right place based on the above
				 */
				if(fullWidth) {
					// Full-width buttons leave newLine unchanged, so the button after them still
					// starts a new row.
					buttonPanel.addView(buildButtonFromCursor(actionsCur, options));
				} else {
					if(newLine) {
						// Create a new line for this button
						currentLine = new LinearLayout(NotificationDetail.this);
						currentLine.setOrientation(LinearLayout.HORIZONTAL);
						LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						currentLine.setLayoutParams(layoutParams);

						// Add the line to the button panel
						buttonPanel.addView(currentLine);
						// The first button of a row opens it; the second one closes it by setting
						// newLine back to true.
						newLine = false;
					} else {
						// The line is full after this button
						newLine = true;
					}

					// Add button to the line
					currentLine.addView(buildButtonFromCursor(actionsCur, options));
				}

			}

		}

	}

	/**
	 * Builds a button for the cursor's current row. The button ellipsizes at the end when its text
	 * doesn't fit on one line. An action_type other than GET_URL, POST_URL or PHONE_CALL gets a
	 * button with no click listener.
	 */
	protected Button buildButtonFromCursor(Cursor actionCursor, List<NameValuePair> options) {

		Button button = new Button(NotificationDetail.this);

		String actionText = actionCursor.getString(actionCursor.getColumnIndex("display_text"));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		button.setLayoutParams(layoutParams);
		button.setSingleLine(true);
		button.setEllipsize(TextUtils.TruncateAt.END);
		button.setText(actionText);
						
		String actionType = actionCursor.getString(actionCursor.getColumnIndex("action_type"));
		if(actionType.equals(NotificationActionTable.ActionType.GET_URL.name())) {
			
			String url = actionCursor.getString(actionCursor.getColumnIndex("action_data"));
			button.setOnClickListener(new GetUrlActionHandler(NotificationDetail.this, actionText, url, options));
		} else if(actionType.equals(NotificationActionTable.ActionType.POST_URL.name())) {
			
			String url = actionCursor.getString(actionCursor.getColumnIndex("action_data"));
			String postData = actionCursor.getString(actionCursor.getColumnIndex("extra_data"));
			button.setOnClickListener(new PostUrlActionHandler(NotificationDetail.this, actionText, url, postData, options));
		} else if(actionType.equals(NotificationActionTable.ActionType.PHONE_CALL.name())) {
			
			String uri = actionCursor.getString(actionCursor.getColumnIndex("action_data"));
			button.setOnClickListener(new PhoneCallActionHandler(NotificationDetail.this, actionText, uri));
		}

		return button;
	}
	
	/**
	 * Each call runs its own managed query for the action's options, built from the actions URI
	 * plus the action's _id. Because of the lookahead in populateButtons, one action's options can
	 * be queried twice. Duplicate names are kept in the list as they come.
	 */
	protected List<NameValuePair> actionOptionsFromCursor(Cursor actionCursor, Uri actionUri) {
		// Get the info about the action to render it
		String actionId = actionCursor.getString(actionCursor.getColumnIndex("_id"));
		Uri actionOptionsUri = Uri.withAppendedPath(Uri.withAppendedPath(actionUri, actionId), "notification_action_options");
		Cursor actionOptionCur = this.managedQuery(actionOptionsUri, null, null, null, null);

		// Get the options for this action and gather them into a list
		List<NameValuePair> options = new ArrayList<NameValuePair>();
		actionOptionCur.moveToPosition(-1);
		while(actionOptionCur.moveToNext()) {
			String optionName = actionOptionCur.getString(actionOptionCur.getColumnIndex("name"));
			String optionValue = actionOptionCur.getString(actionOptionCur.getColumnIndex("value"));

			options.add(new BasicNameValuePair(optionName, optionValue));
		}

		return options;
	}

	protected View createSpacerView() {
		TextView spacer = new TextView(NotificationDetail.this);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		spacer.setLayoutParams(layoutParams);
		return spacer;
	}

	/**
	 * Marks the notification as read locally and on the web service, if it isn't already
	 * 
	 * @param cursor
	 * @param notificationUri
	 */
	protected void markNotificationRead(Cursor cursor, Uri notificationUri) {
		
		// Only a stored value of exactly 1 counts as read. The local update and the web service
		// call run only for an unread notification, so reopening it doesn't contact the service
		// again.
		boolean isRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
		if(!isRead) {
			ContentValues cv = new ContentValues();
			cv.put("is_read", 1);
			this.getContentResolver().update(notificationUri, cv, null, null);

			String notificationGuid = cursor.getString(cursor.getColumnIndex("message_guid"));
			UwnNotifierApplication app = (UwnNotifierApplication) this.getApplicationContext();
			UwnWebService webService = app.getWebService();
			webService.markMessageAsRead(notificationGuid);
		}
	}

}
