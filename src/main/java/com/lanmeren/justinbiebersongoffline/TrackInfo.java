package com.lanmeren.justinbiebersongoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Artist, album and year of a song's file, read from its metadata.
 */
public class TrackInfo {
	final String artist;
	final String album;
	final String year;

	private TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads a local file or a URL; null where it has none of the three. A source that cannot be
	 * read throws.
	 */
	static TrackInfo read(String location) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (location.contains("://")) {
				retriever.setDataSource(location, new HashMap<String, String>());
			} else {
				retriever.setDataSource(location);
			}
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			if (artist == null && album == null && year == null) {
				return null;
			}
			return new TrackInfo(artist != null ? artist : "", album != null ? album : "",
			        year != null ? year : "");
		} finally {
			retriever.release();
		}
	}
}
