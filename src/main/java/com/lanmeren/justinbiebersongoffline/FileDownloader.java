/*
 * Downloads one URL per intent into a file on the worker thread and reports each step as a local
 * broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, or else ERROR with a message. An
 * existing target is an error unless OVERWRITE is set. A non-2xx reply or a listed content type
 * aborts the download, and any IOException deletes the file at the target path.
 */
package com.lanmeren.justinbiebersongoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time. Every broadcast carries the request's
 * extras, so AudioCacheService gets back what it asked with.
 */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	private void broadcast(Intent request, String action) {
		broadcast(request, new Intent("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast." + action));
	}

	private void broadcast(Intent request, Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String fromUri = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.TO_PATH");
		final String accept = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.ACCEPT_HEADER");
		final boolean overwrite = intent.getBooleanExtra("com.lanmeren.justinbiebersongoffline.extra.OVERWRITE", false);
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
		        "com.lanmeren.justinbiebersongoffline.extra.UNACCEPTABLE_MIME_TYPES");

		final File file = new File(toPath);
		// Fails before DOWNLOADING is sent, leaving the existing file untouched.
		if (file.exists() && !overwrite) {
			broadcastError(intent, toPath + " exists");
			return;
		}

		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			final int code = connection.getResponseCode();
			// For example, a 404 reply becomes an IOException and ends in ERROR.
			if (code < 200 || code > 299) {
				throw new IOException(fromUri + ": HTTP " + code);
			}
			String type = connection.getContentType();
			if (type != null && unacceptable != null
			        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException(fromUri + ": unacceptable type " + type);
			}

			// getContentLength gives -1 when the size is unknown, and TOTAL_BYTES passes that on
			// unchanged.
			final long total = connection.getContentLength();
			long done = 0;
			long reported = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					done += n;
					// One PROGRESS for every 64 KiB, and one at the end.
					if (done - reported >= 65536) {
						// Reset to the current count, not to a multiple of 65536. With full
						// 8192-byte reads, reports fall at 65536, 131072, and so on.
						reported = done;
						broadcastProgress(intent, done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			// Can repeat the last value: a 131072-byte file read in full chunks is reported at
			// 131072 twice.
			broadcastProgress(intent, done, total);
			broadcast(intent, "DOWNLOADED");
		} catch (IOException e) {
			// Deletes whatever is at toPath, including a file that OVERWRITE allowed to be
			// replaced, even when the failure came before any byte was written.
			file.delete();
			broadcastError(intent, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastError(Intent request, String message) {
		broadcast(request, new Intent("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.ERROR")
		        .putExtra("com.lanmeren.justinbiebersongoffline.extra.ERROR_MESSAGE", message));
	}

	private void broadcastProgress(Intent request, long done, long total) {
		broadcast(request, new Intent("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.PROGRESS")
		        .putExtra("com.lanmeren.justinbiebersongoffline.extra.PROGRESS_BYTES", done)
		        .putExtra("com.lanmeren.justinbiebersongoffline.extra.TOTAL_BYTES", total));
	}
}
