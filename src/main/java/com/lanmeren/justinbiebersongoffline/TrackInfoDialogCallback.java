/*
 * Handles fetched track info for one item: closes the progress dialog, cancels the pending
 * fallback, fills the owner's info fields from the item and the info, and marks the info as
 * loaded. It then ends the request and shows the info dialog.
 */
package com.lanmeren.justinbiebersongoffline;

final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio546929 owner;
	final AudioItem item;

	TrackInfoDialogCallback(Audio546929 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is the progress dialog shown while the track info is fetched.
		owner.removeDialog(3);
		Audio546929.cancelTrackInfoFallback(owner);

		owner.infoTitle = item.title;

		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		} else {
			// When no info arrives, artist, album and year are left blank, which gives the same
			// result as TrackInfoFallback.
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio546929.removeInfoDialog(owner);
		owner.trackInfoLoaded = true;
		Audio546929.endTrackInfoRequest(owner);
		// Dialog 2 shows the track info.
		owner.showDialog(2);
	}
}
