package com.lanmeren.justinbiebersongoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmeren.justinbiebersongoffline.CacheItem.ItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one.
 * It is started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.action.SET_DOWNLOADED"
		        .equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.KEY");
		final String path = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.PATH");
		String result = "SAVED";
		try {
			// The registered map, else its file, else a new map.
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try {
					map.readFile(this, filename);
				} catch (FileNotFoundException e) {
					// A new cache file.
				}
			}
			map.setPath(key, path);
			map.setSaved(key, true);
			map.setStatus(key, ItemStatus.DOWNLOADED);
			map.writeFile(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent reply = new Intent("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
