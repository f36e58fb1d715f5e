package com.lanmeren.justinbiebersongoffline;

/**
 * Shows the info dialog with only title and location; artist, album, year and comment are left
 * empty.
 */
final class Audio546929$18 implements Runnable
{
	final Audio546929 owner;
	final AudioItem item;

	Audio546929$18(Audio546929 audio, AudioItem i) {
		owner = audio;
		item = i;
	}

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog shown while the track info is fetched.
		owner.removeDialog(3);
		Audio546929.access$4900(owner);
		Audio546929.access$5200(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio546929.access$4700(owner);
		owner.trackInfoLoaded = true;
		// Dialog 2 shows the track info.
		owner.showDialog(2);
	}
}
