/*
 * Saves the cache map registered under FILENAME to the app-private file of that name on the worker
 * thread. It then sends a local broadcast ending in SAVED or ERROR that carries only FILENAME.
 * ERROR covers both a name with no registered map and a failed write. While it runs, it holds a
 * foreground notification from savingNotification, which AudioCacheUpdater also uses under the
 * same id.
 */
package com.lanmeren.justinbiebersongoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the registered map AudioCacheService.getCacheMap(FILENAME) to that app-private file.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground notification of the saver and the updater, on the "audio_cache" channel. */
	static Notification savingNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
		        .setContentTitle(context.getString(R.string.status_saving))
		        .setSmallIcon(android.R.drawable.stat_notify_sync)
		        .setOngoing(true)
		        .build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once in onCreate, so the foreground state covers every queued intent and ends in
		// onDestroy.
		startForeground(R.id.audio_save_notification, savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String filename = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Stays ERROR when map is null, so a missing map needs no branch of its own.
		String result = "ERROR";
		if (map != null) {
			try {
				map.writeFile(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent reply = new Intent("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
