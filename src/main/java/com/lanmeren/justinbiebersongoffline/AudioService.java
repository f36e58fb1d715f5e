package com.lanmeren.justinbiebersongoffline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one item of the playlist: PLAY (INDEX, and LOCATION for a resolved stream) and STOP.
 */
public class AudioService extends Service {
	/** The playlist that is played; null means the playlist manager's current one. */
	private static volatile Playlist playlist;

	MediaPlayer player;

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/** An expanded playlist replaces the one it was made from. */
	static void playlistExpanded(Playlist expanded) {
		if (playlist == expanded) {
			playlist = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = (intent != null) ? intent.getAction() : null;
		if ("com.lanmeren.justinbiebersongoffline.AudioService.action.PLAY".equals(action)) {
			Playlist list = (playlist != null) ? playlist : Audio546929_PlaylistManager.getCurrentPlaylist();
			if (list != null) {
				int index = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.extra.INDEX", list.currentIndex);
				if (index >= 0 && index < list.items.size()) {
					list.currentIndex = index;
					play(list.items.get(index),
					        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.LOCATION"));
				}
			}
		} else if ("com.lanmeren.justinbiebersongoffline.AudioService.action.STOP".equals(action)) {
			stopPlayer();
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	/** Plays the location when given, else the cached file, else the item's location. */
	private void play(AudioItem item, String location) {
		if (location == null) {
			AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache");
			location = (cache != null && cache.isCached(item.location))
			        ? cache.getFilePath(item.location) : item.location;
		}
		stopPlayer();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		try {
			player.setDataSource(location);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stopPlayer();
		}
	}

	private void stopPlayer() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}
}
