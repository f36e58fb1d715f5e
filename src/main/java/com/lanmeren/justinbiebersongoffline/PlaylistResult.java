package com.lanmeren.justinbiebersongoffline;

import java.util.List;

/**
 * The entries (URLs) of a fetched .m3u or .pls playlist.
 */
public class PlaylistResult {
	final List<String> entries;

	PlaylistResult(List<String> entries) {
		this.entries = entries;
	}
}
