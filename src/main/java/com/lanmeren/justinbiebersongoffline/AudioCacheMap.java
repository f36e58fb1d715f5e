package com.lanmeren.justinbiebersongoffline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.lanmeren.justinbiebersongoffline.CacheItem.ItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: song URI to CacheItem, safe across threads.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	interface DeleteListener {
		void onDeleteResult(String filename, String path, boolean result);
	}

	volatile IAudioCache.StatusListener statusListener;
	volatile DeleteListener deleteListener;

	private final ConcurrentHashMap<String, CacheItem> items =
	        new ConcurrentHashMap<String, CacheItem>();

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem find(String uri) {
		return (uri != null) ? items.get(uri) : null;
	}

	/** The item under the URI, made when missing. */
	private CacheItem item(String uri) {
		CacheItem item = new CacheItem();
		CacheItem old = items.putIfAbsent(uri, item);
		return (old != null) ? old : item;
	}

	boolean hasItem(String uri) {
		return find(uri) != null;
	}

	/** Saved, with a path. */
	boolean isCached(String uri) {
		CacheItem item = find(uri);
		return item != null && item.saved && item.path != null && item.path.length() > 0;
	}

	String getFilePath(String uri) {
		CacheItem item = find(uri);
		return (item != null && item.path != null) ? item.path : "";
	}

	CacheItem getItem(String uri) {
		CacheItem item = find(uri);
		return (item != null) ? item : CacheItem.empty();
	}

	void setStatus(String uri, ItemStatus status) {
		item(uri).status = status;
		IAudioCache.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	void setSaved(String uri, boolean saved) {
		item(uri).saved = saved;
	}

	/**
	 * When the item named another file that still exists, that file is deleted and the delete
	 * listener told.
	 */
	void setPath(String uri, String path) {
		CacheItem item = item(uri);
		String oldPath = item.path;
		item.path = path;
		if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)) {
			File old = new File(oldPath);
			if (old.exists()) {
				boolean deleted = old.delete();
				DeleteListener listener = deleteListener;
				if (listener != null) {
					listener.onDeleteResult(uri, oldPath, deleted);
				}
			}
		}
	}

	String getCacheDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath()
		        + "/Android/data/com.lanmeren.justinbiebersongoffline/cache/audio";
	}

	/**
	 * A new path for a download of the URI, so that a forced download never writes over the file
	 * that the map still names.
	 */
	String getTempPath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		File file;
		do {
			file = new File(getCacheDir(), Long.toHexString(System.nanoTime()) + "-" + name);
		} while (file.exists());
		return file.getAbsolutePath();
	}

	/** Other's entries join this map, replacing those under the same URI. */
	void mergeFrom(AudioCacheMap other) {
		items.putAll(other.items);
	}

	/** Reads the map from the app-private file; a missing file throws FileNotFoundException. */
	void readFile(Context context, String filename) throws IOException {
		DataInputStream in = new DataInputStream(
		        new BufferedInputStream(context.openFileInput(filename)));
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				item.path = in.readUTF();
				item.saved = in.readBoolean();
				item.status = ItemStatus.valueOf(in.readUTF());
				items.put(uri, item);
			}
		} finally {
			in.close();
		}
	}

	void writeFile(Context context, String filename) throws IOException {
		ArrayList<Map.Entry<String, CacheItem>> entries =
		        new ArrayList<Map.Entry<String, CacheItem>>(items.entrySet());
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
		        context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> entry : entries) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path != null ? item.path : "");
				out.writeBoolean(item.saved);
				out.writeUTF(item.status.name());
			}
		} finally {
			out.close();
		}
	}
}
