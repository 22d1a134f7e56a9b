/*
 * On each message it shows a long toast with the status banner string, then reads the default
 * shared preferences to decide whether to play a notification sound and whether to vibrate, and
 * finally hands the message to the base Handler. Every step runs on the thread of the Looper given
 * to the constructor. The sound plays asynchronously: the MediaPlayer outlives handleMessage and
 * releases itself when playback completes.
 */
package com.briritia.notifications.android.dpp.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.briritia.notifications.android.dpp.R;

import java.io.IOException;

/**
 * Displays the toast, plays the sound, and vibrates (depending on user
 * settings).
 * 
 */
public class ToastHandler extends Handler {
	private Context context;

	public ToastHandler(Looper looper, Context context) {
		super(looper);
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		Toast toast = Toast.makeText(context, R.string.status_banner_message, Toast.LENGTH_LONG);
		toast.show();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// With no stored choice the system's default notification ringtone is used; a stored empty
		// value skips the whole sound block.
		String soundUri = prefs.getString("notification_sound", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());

		if (!soundUri.equals("")) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try {
				mediaPlayer.setDataSource(context, Uri.parse(soundUri));
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

				// Sound plays only when the notification stream volume is nonzero, and the player
				// is released when it has played. Otherwise it is released unused.
				if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						public void onCompletion(MediaPlayer player) {
							player.release();
						}
					});
					// prepare() loads the source synchronously; an IOException here or from
					// setDataSource lands in the catch, which releases the player.
					mediaPlayer.prepare();
					mediaPlayer.start();
				} else {
					mediaPlayer.release();
				}
			} catch (IOException ex) {
				Log.e("UwnNotifier", "Error playing notification sound.", ex);
				mediaPlayer.release();
			}
		}

		// Vibration defaults to on when the preference was never set, and each buzz lasts 100 ms.
		if (prefs.getBoolean("notification_vibration", true)) {
			Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
		}

		super.handleMessage(msg);
	}
}
