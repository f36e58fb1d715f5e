package com.lanmeren.justinbiebersongoffline;

/**
 * One song in the audio cache: where its file is and how far it has come.
 */
public class CacheItem {
	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	volatile String path = "";
	volatile ItemStatus status = ItemStatus.READY;
	volatile int progress;
	volatile boolean saved;

	static CacheItem empty() {
		return new CacheItem();
	}
}
