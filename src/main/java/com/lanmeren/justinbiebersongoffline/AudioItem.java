package com.lanmeren.justinbiebersongoffline;

/**
 * One entry of the song list.
 */
public class AudioItem {
	final String title;
	/** URL of the song or of the playlist file */
	final String location;
	final String description;
	/** "audio" or "playlist" */
	final String type;

	AudioItem(String title, String location, String description, String type) {
		this.title = title;
		this.location = location;
		this.description = description;
		this.type = type;
	}

	/** The list on the screen shows the title. */
	@Override
	public String toString() {
		return title;
	}
}
