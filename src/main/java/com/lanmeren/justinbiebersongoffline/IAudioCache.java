/*
 * Declares the cache operations that AudioCacheService offers to bound clients: queries and
 * updates of an item's status, progress and saved flag by key, plus download, queue and delete
 * requests. The song list uses isCached, getCachePath and download.
 */
package com.lanmeren.justinbiebersongoffline;

import android.app.PendingIntent;

/**
 * The audio cache as its clients see it: AudioCacheService implements it.
 */
public interface IAudioCache {
	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.ItemStatus status);
	}

	boolean hasItem(String title);

	boolean isCached(String title);

	String getCachePath(String title);

	void setItemStatus(String title, CacheItem.ItemStatus status);

	void setItemProgress(String title, int progress);

	void setItemSaved(String title, boolean saved);

	CacheItem getItem(String title);

	boolean queueDownload(String fromUri);

	boolean download(String fromUri, boolean forceOverwrite, boolean autoPlay,
	        PendingIntent autoPlayIntent);

	boolean deleteCache(String fromUri);
}
