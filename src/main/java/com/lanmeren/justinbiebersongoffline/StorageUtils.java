package com.lanmeren.justinbiebersongoffline;

import android.os.Environment;

final class StorageUtils {
	private StorageUtils() {
	}

	/** The audio cache lives on external storage, which must be mounted. */
	static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
