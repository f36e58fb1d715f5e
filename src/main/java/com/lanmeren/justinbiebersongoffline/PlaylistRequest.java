/*
 * Fetches the text at one URL on an AsyncTask worker thread, turns its lines into playlist entries
 * and reports to the listener on the main thread. When the fetch fails, doInBackground returns
 * null and leaves a message and code in fields for onPostExecute to pass on, because a null result
 * cannot carry them. Code -1 means the stream could not be read, and -3 means nothing usable was
 * found.
 */
package com.lanmeren.justinbiebersongoffline;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches an .m3u or .pls playlist in the background and answers on the main thread.
 */
public class PlaylistRequest extends AsyncTask<Void, Void, PlaylistResult> {
	interface PlaylistListener {
		void onResult(PlaylistResult pr);

		void onError(String message, int code);
	}

	private final String url;
	private final PlaylistListener listener;
	private String errorMessage;
	private int errorCode;

	PlaylistRequest(String url, PlaylistListener listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * This calls execute(), so a request can be started only once, as with any AsyncTask.
	 */
	void start() {
		execute();
	}

	@Override
	protected PlaylistResult doInBackground(Void... unused) {
		List<String> entries = new ArrayList<String>();
		try {
			BufferedReader reader = new BufferedReader(
			        new InputStreamReader(new URL(url).openStream(), "UTF-8"));
			try {
				// After a "[playlist]" line, every later line is read in pls form. Before it, each
				// non-empty line that does not start with # is an entry.
				boolean pls = false;
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.equalsIgnoreCase("[playlist]")) {
						pls = true;
					} else if (pls) {
						// pls: the values of FileN=
						if (line.matches("(?i)file\\d+=.*")) {
							// For example, "File2= b.mp3" gives "b.mp3". Other pls keys, such as
							// Title2=, are skipped.
							entries.add(line.substring(line.indexOf('=') + 1).trim());
						}
					} else if (line.length() > 0 && !line.startsWith("#")) {
						entries.add(line);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			errorMessage = e.toString();
			errorCode = -1;
			return null;
		}
		// A file that can be read but has only comments or blank lines gives error -3, not an
		// empty result.
		if (entries.isEmpty()) {
			errorMessage = url + " holds no entry";
			errorCode = -3;
			return null;
		}
		return new PlaylistResult(entries);
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (result != null) {
			listener.onResult(result);
		} else {
			listener.onError(errorMessage, errorCode);
		}
	}
}
