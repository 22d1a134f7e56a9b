/*
 * Alerts the user that new notifications arrived: a toast when the app is in the foreground,
 * otherwise a status-bar notification. The status-bar path reads sound and vibration choices from
 * default shared preferences. It then reads the first row from the notifications content provider
 * for its title and id, and points the tap intent at that row's URI. The toast path only posts a
 * message to ToastHandler on the main looper.
 */
package com.briritia.notifications.android.dpp.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.briritia.notifications.android.dpp.R;
import com.briritia.notifications.android.dpp.activity.MainActivity;
import com.briritia.notifications.android.dpp.handler.ToastHandler;
import com.briritia.notifications.android.dpp.provider.NotificationTable;

public class NotificationDisplayManager {
    /**
     * Serves both as the status-bar notification id and as the toast message's what code; reusing
     * one id means each new status-bar alert replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 0;

    public static void show(Context context, boolean foreground) {
        if (foreground) {
            showToastNotification(context);
        }
        else {
            showBackgroundNotification(context);
        }
    }

    private static void showToastNotification(Context context) {
        Handler toastHandler = new ToastHandler(Looper.getMainLooper(), context);
        toastHandler.sendEmptyMessage(NOTIFICATION_ID);
    }

    private static void showBackgroundNotification(Context context) {
        String tickerText = context.getString(R.string.status_banner_message);
        Notification theNote = new Notification(R.drawable.ic_status, tickerText, System.currentTimeMillis());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // An unset sound preference falls back to the system default notification sound, and
        // vibration stays on unless its preference is false.
        String soundUri = prefs.getString("notification_sound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

        if (prefs.getBoolean("notification_vibration", true)) {
            theNote.defaults |= Notification.DEFAULT_VIBRATE;
        }
        theNote.sound = Uri.parse(soundUri);

        theNote.flags |= Notification.FLAG_AUTO_CANCEL; // Automatically cancel the notification when the user clicks it in the panel.

        Intent noteIntent = new Intent(context, MainActivity.class);

        // also sets the URI of the notification as the intent data
        String messageSummary = getMessageSummaryFromStorage(context, noteIntent);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, noteIntent, 0);

        String noteTitle = context.getResources().getString(R.string.status_title);
        theNote.setLatestEventInfo(context, noteTitle, messageSummary, contentIntent);

        NotificationManager noteMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling and then notifying with the same id leaves at most one of these notifications
        // in the panel.
        noteMgr.cancel(NOTIFICATION_ID);
        noteMgr.notify(NOTIFICATION_ID, theNote);
    }

    private static String getMessageSummaryFromStorage(Context context, Intent noteIntent) {
        // get an URI that points to the first notification, and set it as the intent data
        Uri kinitaNotificationsUri = Uri.parse(NotificationTable.CONTENT_URI);
        Cursor noteCursor = context.getContentResolver().query(kinitaNotificationsUri, null, null, null, null);
        noteCursor.moveToFirst();
        long kinitaNotificationId = noteCursor.getLong(noteCursor.getColumnIndex(NotificationTable._ID));
        Uri noteUri = ContentUris.withAppendedId(kinitaNotificationsUri, kinitaNotificationId);

        // return out parameters
        String messageSummary = noteCursor.getString(noteCursor.getColumnIndex(NotificationTable.TITLE));
        noteIntent.setData(noteUri);

        noteCursor.close();

        return messageSummary;
    }
}
