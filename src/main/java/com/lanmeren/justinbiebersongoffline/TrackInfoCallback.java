package com.lanmeren.justinbiebersongoffline;

interface TrackInfoCallback {
	/** The info, or null where the file has none. */
	void onTrackInfo(TrackInfo info);
}
