package com.lanmeren.justinbiebersongoffline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The song list with its play state. It is read and written by PlaylistFile and made from the
 * app's string arrays by PlaylistExpander.
 */
public class Playlist {
	final String id;
	final String name;
	boolean shuffle;
	boolean repeat;
	int currentIndex;
	/** Position in the current item, in ms */
	long position;
	final List<AudioItem> items;

	private Playlist(String id, String name, boolean shuffle, boolean repeat,
	        int currentIndex, long position, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.shuffle = shuffle;
		this.repeat = repeat;
		this.currentIndex = currentIndex;
		this.position = position;
		this.items = items;
	}

	/** Takes everything from the file that was read. */
	Playlist(PlaylistFile file, Context context) {
		this(file.id, file.name, file.shuffle, file.repeat, file.currentIndex, file.position,
		        file.items);
	}

	/**
	 * A playlist in the app-private storage: timestamp, id, name, shuffle, repeat, current index,
	 * position and the items.
	 */
	static class PlaylistFile {
		enum PlaylistFileState { READING, WRITING, DONE, FAILED, CANCELLED }

		volatile PlaylistFileState state;
		/** When the file was written, in ms */
		long timestamp;
		private String id;
		private String name;
		private boolean shuffle;
		private boolean repeat;
		private int currentIndex;
		private long position;
		private List<AudioItem> items = new ArrayList<AudioItem>();

		/** To read */
		PlaylistFile() {
		}

		/** To write */
		PlaylistFile(Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			shuffle = playlist.shuffle;
			repeat = playlist.repeat;
			currentIndex = playlist.currentIndex;
			position = playlist.position;
			items = playlist.items;
		}

		boolean isCancelled() {
			return state == PlaylistFileState.CANCELLED;
		}

		/** A missing file throws FileNotFoundException; the read stops once cancelled. */
		void read(Context context, String filename) throws IOException {
			state = PlaylistFileState.READING;
			DataInputStream in = null;
			try {
				in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				shuffle = in.readBoolean();
				repeat = in.readBoolean();
				currentIndex = in.readInt();
				position = in.readLong();
				int count = in.readInt();
				for (int i = 0; i < count && !isCancelled(); i++) {
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				if (!isCancelled()) {
					state = PlaylistFileState.DONE;
				}
			} catch (IOException e) {
				state = PlaylistFileState.FAILED;
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		}

		void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeBoolean(shuffle);
			out.writeBoolean(repeat);
			out.writeInt(currentIndex);
			out.writeLong(position);
			out.writeInt(items.size());
			for (AudioItem item : items) {
				out.writeUTF(item.title);
				out.writeUTF(item.location);
				out.writeUTF(item.description);
				out.writeUTF(item.type);
			}
		}
	}

	/**
	 * Makes a playlist from the four string arrays, one item per file.
	 */
	static class PlaylistExpander {
		enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		private final String id;
		private final String name;
		boolean shuffle;
		boolean repeat;
		int currentIndex;
		long position;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
		        String[] trackTypes) {
			state = ExpanderState.RUNNING;
			for (int i = 0; i < files.length; i++) {
				if (isCancelled()) {
					return this;
				}
				items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = ExpanderState.DONE;
			}
			return this;
		}

		Playlist build() {
			return new Playlist(id, name, shuffle, repeat, currentIndex, position,
			        new ArrayList<AudioItem>(items));
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
