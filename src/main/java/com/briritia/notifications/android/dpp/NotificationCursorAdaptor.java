/*
 * Binds rows of a notification cursor to list item views: newView inflates a row, caches its four
 * text views in a holder kept as the view's tag, then fills it through bindView. bindView reads
 * the is_read, title, received and body columns of the current row, and rows that are reused are
 * only rebound.
 */
package com.briritia.notifications.android.dpp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * Implementation of the CursorAdapter class to back the notification list view
 */
public class NotificationCursorAdaptor extends CursorAdapter {
	
	private LayoutInflater inflater;

	public NotificationCursorAdaptor(Context context, Cursor c) {
		super(context, c);
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		// Passing false lets the list attach the row itself while the parent still supplies layout
		// parameters.
		View view = inflater.inflate(R.layout.notification_list_item, parent, false);
		
		ViewHolder holder = new ViewHolder();
		holder.subjectView = (TextView) view.findViewById(R.id.subject);
		holder.dateView = (TextView) view.findViewById(R.id.received_date);
		holder.timeView = (TextView) view.findViewById(R.id.received_time);
		holder.summaryView = (TextView) view.findViewById(R.id.summary);
		
		// bindView reads this tag instead of searching the view tree on every bind, so any row it
		// binds must have come from newView.
		view.setTag(holder);

		bindView(view, context, cursor);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Only 1 counts as read. Both branches set the typeface and background because a reused
		// row keeps whatever the previous row set.
		boolean isRead = cursor.getInt(cursor.getColumnIndex("is_read")) == 1;
		if (!isRead) {
			holder.subjectView.setTypeface(Typeface.DEFAULT_BOLD);
			view.setBackgroundColor(context.getResources().getColor(R.color.NotificationListBackplateUnreadColor));
		}
		else {
			holder.subjectView.setTypeface(Typeface.DEFAULT);
			view.setBackgroundColor(Color.TRANSPARENT);
		}

		String subjectText = cursor.getString(cursor.getColumnIndex("title")); 
		holder.subjectView.setText(subjectText);
		
		// The column is read as milliseconds since the epoch, and the date and time are formatted
		// separately using the device's own formats.
		Date receivedDate =  new Date(cursor.getLong(cursor.getColumnIndex("received")));
		String dateString = DateFormat.getDateFormat(context).format(receivedDate); 
		String timeString = DateFormat.getTimeFormat(context).format(receivedDate);
		holder.dateView.setText(dateString);
		holder.timeView.setText(timeString);
		
		holder.summaryView.setText(cursor.getString(cursor.getColumnIndex("body")));
		
	}

	/**
	 * View holder for a notification
	 */
	private class ViewHolder {
		TextView subjectView;
		TextView dateView;
		TextView timeView;
		TextView summaryView;
	}
}
