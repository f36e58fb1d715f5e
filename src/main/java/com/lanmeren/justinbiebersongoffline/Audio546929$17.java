package com.lanmeren.justinbiebersongoffline;

/**
 * Fills the owner's track info fields from the fetched info, then shows the info dialog.
 */
final class Audio546929$17 implements TrackInfoCallback
{
	final Audio546929 owner;
	final AudioItem item;

	Audio546929$17(Audio546929 audio, AudioItem i) {
		owner = audio;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo ti) {
		// Dialog 3 is the progress dialog shown while the track info is fetched.
		owner.removeDialog(3);
		Audio546929.access$4900(owner);

		owner.infoTitle = item.title;

		// A null result still shows the dialog, with empty artist, album and year.
		if (ti != null) {
			owner.infoArtist = ti.artist;
			owner.infoAlbum = ti.album;
			owner.infoYear = ti.year;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}

		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio546929.access$4700(owner);
		// The loaded flag is set only after every info field has been assigned.
		owner.trackInfoLoaded = true;
		Audio546929.access$5200(owner);
		// Dialog 2 shows the track info.
		owner.showDialog(2);
	}
}
