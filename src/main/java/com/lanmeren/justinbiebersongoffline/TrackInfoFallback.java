package com.lanmeren.justinbiebersongoffline;

/**
 * Shows the info dialog with only title and location; artist, album, year and comment are left
 * empty.
 */
final class TrackInfoFallback implements Runnable
{
	final Audio546929 owner;
	final AudioItem item;

	TrackInfoFallback(Audio546929 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog shown while the track info is fetched.
		owner.removeDialog(3);
		Audio546929.cancelTrackInfoFallback(owner);
		Audio546929.endTrackInfoRequest(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio546929.removeInfoDialog(owner);
		owner.trackInfoLoaded = true;
		// Dialog 2 shows the track info.
		owner.showDialog(2);
	}
}
