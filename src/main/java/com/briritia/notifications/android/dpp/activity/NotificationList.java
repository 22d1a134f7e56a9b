/*
 * Shows every row of the notifications content provider in a list through
 * NotificationCursorAdaptor, using a cursor whose lifecycle managedQuery ties to this activity.
 * Tapping a row, or choosing "View Message" from the long-press menu, turns the row id into a
 * single-notification URI and starts NotificationDetail with it as the intent data, which that
 * screen needs or it throws. "Delete Message" sends the same URI to the content resolver's delete.
 */
package com.briritia.notifications.android.dpp.activity;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briritia.notifications.android.dpp.NotificationCursorAdaptor;
import com.briritia.notifications.android.dpp.R;

public class NotificationList extends ListActivity {
	
	/**
	 * Context-menu item ids, counted from Menu.FIRST; onCreateContextMenu adds them and
	 * onContextItemSelected switches on them.
	 */
	private static final int DELETE_ID = Menu.FIRST;
	private static final int VIEW_ID = Menu.FIRST + 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.notification_list);

		// Get the notifications
		Uri allNotificationsUri = Uri.parse("content://com.briritia.notifications.provider.dpp/notifications");
		Cursor notificationCursor = this.managedQuery(allNotificationsUri, null, null, null, null);

		// Set up the adaptor
		NotificationCursorAdaptor adaptor = new NotificationCursorAdaptor(this, notificationCursor);
		this.setListAdapter(adaptor);

		// Without this registration a long press never reaches onCreateContextMenu, so neither
		// menu item would appear.
		this.registerForContextMenu(this.getListView());
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		long id = info.id;

		Uri allNotificationsUri = Uri.parse("content://com.briritia.notifications.provider.dpp/notifications");
		Uri notificationUri = ContentUris.withAppendedId(allNotificationsUri, id);
		
		switch (item.getItemId()) {
		case DELETE_ID:
			
			// Delete the notification
			this.getContentResolver().delete(notificationUri, null, null);
			
			return true;
		case VIEW_ID:

			// View the notification
			Intent detailIntent = new Intent(NotificationList.this, NotificationDetail.class);
			detailIntent.setData(notificationUri);
			this.startActivity(detailIntent);
			
			return true;
		}
		// Any item id other than the two added here falls through to the default handling.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, DELETE_ID, 0, "Delete Message");
		menu.add(0, VIEW_ID, 0, "View Message");
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Display the details for the selected notification

		Intent detailIntent = new Intent(NotificationList.this, NotificationDetail.class);
		Uri allNotificationsUri = Uri.parse("content://com.briritia.notifications.provider.dpp/notifications");
		Uri notificationUri = ContentUris.withAppendedId(allNotificationsUri, id);
		// The id passed to this callback is the clicked row's id, built into the same
		// per-notification URI as the context menu uses.
		detailIntent.setData(notificationUri);
		startActivity(detailIntent);
	}
}
