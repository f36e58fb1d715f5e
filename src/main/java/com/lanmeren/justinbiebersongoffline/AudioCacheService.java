/*
 * Keeps an in-memory map of cached audio items for one named cache file and moves work out to
 * helper services: FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for reading
 * and writing the map, and AudioCacheUpdater for updating other cache files. Requests arrive
 * either as IAudioCache calls on a bound instance or as start-command actions. A static
 * filename-to-map registry is how a map is handed to the loader and saver. Four inner receivers
 * take the helpers' local broadcasts, update item status, and maintain the pending-URI set and the
 * active-download count. When that count drops to zero, they save if anything changed and remove
 * the foreground notification.
 */
package com.lanmeren.justinbiebersongoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.lanmeren.justinbiebersongoffline.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also the IAudioCache implementation, so every interface call goes to whichever map cacheMap
 * points at when the call is made.
 */
public class AudioCacheService extends Service implements IAudioCache {
	
	/**
	 * Set in onCreate, and every broadcast helper and receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;


	/** Nama file cache audio yang sedang aktif */
	String currentFilename = "";

	/** Peta cache */
	AudioCacheMap cacheMap;

	/** Nama file cache audio yang sedang dimuat */
	private String loadingFilename;

	/** Nama file cache audio yang sedang disimpan */
	private String savingFilename;

	/** Waktu diubahnya cache audio terakhir */
	private long lastChangeTime;

	/** Waktu cache audio terakhir disimpan */
	private long lastSaveTime;

	/** Nama file cache audio yang antre untuk dimuat */
	private String queuedFilename = "";

	/** Jumlah download yang sedang berjalan */
	private int activeDownloads;

	/** URI yang sedang antre atau sedang diunduh */
	private Set<String> pendingDownloads;

	/** Penerima hasil file Downloader  */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Created and registered in onCreate, and unregistered and set to null in onDestroy. The null
	 * check in onCreate keeps the same receiver from being registered twice.
	 */
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles loader results. Its handling of a LOADED broadcast for the current file is what
	 * finally installs the loaded map.
	 */
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Handles AudioCacheUpdater results for downloads that were recorded in pendingDownloads but
	 * completed for another cache file.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver;

	/** Pengelola notifikasi */
	private NotificationManager notificationManager;

	/** Pembina notification progress kemajuan pengunduhan audio  */
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Optional second listener. statusListener forwards each change to it after sending the
	 * STATUS_CHANGE broadcast; a null value skips the forwarding.
	 */
	private IAudioCache.StatusListener externalStatusListener;

	/** Peta cache audio per nama file */
	private static Map<String, AudioCacheMap> audioCaches; // key: filename

	/**
	 * Installed on every map that becomes current. Stamping lastChangeTime here is what makes
	 * hasUnsavedChanges true, so the next saveIfChanged writes the map out.
	 */
	private final IAudioCache.StatusListener statusListener =
	        new IAudioCache.StatusListener() {
		@Override
		public final void onStatusChanged(String filename,
		        ItemStatus status) {
			// Compared with lastSaveTime. For example, a change at 1,000 ms after a save at 900 ms
			// counts as unsaved until a SAVED broadcast sets a newer save time.
			lastChangeTime = System.currentTimeMillis();

			// Memberitahu pengguna
			AudioCacheService.this.broadcastStatusChange(filename, status);

			// Memberitahu pendengar pengguna
			if (externalStatusListener != null) {
				externalStatusListener
				        .onStatusChanged(filename, status);
			}
		}
	};

	/**
	 * Receives the results of deletions that AudioCacheMap performs itself. Success sends DELETED
	 * with the path; failure sends ERROR with the localized message that includes that path.
	 */
	private final AudioCacheMap.DeleteListener deleteListener =
	        new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleteResult(String filename,
		        String path, boolean result) {
			if (result) {
				// Memberitahu pengguna
				AudioCacheService.this.broadcastDeleted(filename, path);
			} else {
				// Memberitahu pengguna
				AudioCacheService.this.broadcastErrorMessage(filename,
				        getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// Implementasi IAudioCache

	@Override
	public final boolean hasItem(String title) {
		// Every IAudioCache method guards against a null cacheMap, which is the state after
		// onDestroy. In that case it falls back to false, an empty string, an empty item or no
		// action.
		return (cacheMap != null) ? cacheMap.hasItem(title) : false;
	}

	@Override
	public final boolean isCached(String title) {
		return (cacheMap != null) ? cacheMap.isCached(title) : false;
	}

	@Override
	public final String getCachePath(String title) {
		return (cacheMap != null) ? cacheMap.getFilePath(title) : "";
	}

	@Override
	public final void setItemStatus(String title, CacheItem.ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(title, status);
		}
	}

	@Override
	public final void setItemProgress(String title, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(title, progress);
		}
	}

	@Override
	public final void setItemSaved(String title, boolean saved) {
		if (cacheMap != null) {
			cacheMap.setSaved(title, saved);
		}
	}

	@Override
	public final CacheItem getItem(String title) {
		// Returning CacheItem.empty() instead of null lets callers use the result without a null
		// check.
		return (cacheMap != null) ? cacheMap.getItem(title) : CacheItem
		        .empty();
	}

	@Override
	public final boolean queueDownload(String fromUri) {
		// Same as download with no forced overwrite and no autoplay PendingIntent.
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true in three cases: the URI is already pending, a download was started, or the file
	 * is already cached and present, in which case ALREADY_IN_CACHE is broadcast. Returns false
	 * for a null or empty URI, a null map, or unavailable storage.
	 */
	@Override
	public final boolean download(String fromUri, boolean forceOverwrite,
	        boolean autoPlay, PendingIntent autoPlayIntent) {
		// This early return comes before any status change or counter increment, so asking twice
		// for a URI already in pendingDownloads does not count it twice.
		if (isPendingDownload(fromUri)) {
			return true;
		}

		final boolean ok;
		// Built with empty text. PROGRESS broadcasts later fill in the file name and the bar
		// through the same shared builder.
		Notification status = getNotificationBuilder()
		        .setContentText("").build();

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Downloads again when overwriting is forced, when the item is not marked cached, or
			// when it is marked cached but its file is gone from disk.
			if (forceOverwrite || !cacheMap.isCached(fromUri)
			        || !new File(cacheMap.getFilePath(fromUri)).exists()) {
				if (StorageUtils.isStorageAvailable()) {
					// Each started download adds one here. Each later DOWNLOADED, CANCELLED or
					// ERROR for a requested URI subtracts one, and reaching zero ends the
					// foreground state.
					++activeDownloads;
					// Uses the same notification id that the PROGRESS handler passes to notify, so
					// progress updates replace this notification in place.
					startForeground(R.id.audio_download_notification, status);

					// Mengatur status
					cacheMap.setStatus(fromUri, ItemStatus.QUEUED);

					// Memastikan direktori cache audio ada
					File cacheDir = new File(cacheMap.getCacheDir());
					// The result of mkdirs is ignored; a directory that already exists is fine.
					cacheDir.mkdirs();

					// Mengunduh audio
					String tempPath = cacheMap.getTempPath(fromUri);
					// The TO_PATH extra below is read from getFilePath after this setPath call, so
					// it reflects whatever path this step stored for the URI.
					cacheMap.setPath(fromUri, tempPath);

					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI", fromUri);
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.TO_PATH",
					        cacheMap.getFilePath(fromUri));
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.ACCEPT_HEADER",
					        "audio/*");
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY", autoPlay);
					// The downloader's broadcasts come back with this AUDIO_CACHE_FILENAME.
					// FileDownloaderReceiver compares it with currentFilename to decide whether to
					// update this map or start AudioCacheUpdater for the requester.
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.AUDIO_CACHE_FILENAME",
					        currentFilename);
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.TIMESTAMP",
					        System.currentTimeMillis());
					if (autoPlayIntent != null) {
						intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY_INTENT",
						        autoPlayIntent);
					}
					// Always sent as false; forceOverwrite only affects the cached-file check
					// above.
					intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.OVERWRITE", false);

					ArrayList<String> unacceptableTypes =
					        new ArrayList<String>();
					unacceptableTypes.add("text/html");
					intent.putStringArrayListExtra(
					        "com.lanmeren.justinbiebersongoffline.extra.UNACCEPTABLE_MIME_TYPES",
					        unacceptableTypes);

					startService(intent);

					// Recorded after the service is started. The DOWNLOADING handler adds it
					// again, which the Set ignores as a duplicate.
					addPendingDownload(fromUri);
					ok = true;
				} else {
					ok = false;
				}
			} else {
				// Memastikan bahwa statusnya yang diketahui
				cacheMap.setStatus(fromUri, ItemStatus.READY);

				// Cache sudah terisi, jadi siarkan "pra-unduhan"
				String path = cacheMap.getFilePath(fromUri);

				Intent intent = new Intent();
				intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.TO_PATH", path);

				broadcastManager.sendBroadcast(intent);

				ok = true;
			}
		} else {
			ok = false;
		}

		return ok;
	}

	/**
	 * Returns true whenever the item is marked cached, even if its path is empty or the file is
	 * missing. Deletion of an existing file runs asynchronously, and its outcome arrives only
	 * through the callback's broadcast.
	 */
	@Override
	public final boolean deleteCache(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0
		        && StorageUtils.isStorageAvailable()) {
			if (cacheMap.isCached(fromUri)) {
				// Menghapus file yang melekat dari cache
				final String path = cacheMap.getFilePath(fromUri);
				// With an empty path nothing is changed, but the method still returns true.
				if (path != null && path.length() > 0) {
					File f = new File(path);
					if (f.exists()) {
						FileDeleteTask task;
						// The callback runs after the task finishes. Success clears the saved
						// flag, resets status to READY and broadcasts DELETED; failure broadcasts
						// an error naming the path.
						task = new FileDeleteTask(
						        new FileDeleteTask.DeleteCallback() {
							@Override
							public final void onResult(
							        boolean result) {
								if (result) {
									// Mengatur status
									cacheMap.setSaved(fromUri,
									        false);
									cacheMap
									        .setStatus(
									                fromUri,
									                ItemStatus.READY);

									// Memberitahu pengguna
									broadcastDeleted(fromUri,
									        path);
								} else {
									// Memberitahu pengguna
									broadcastErrorMessage(
									        fromUri,
									        getString(
									                R.string.unable_to_delete_file,
									                path));
								}
							}
						});

						// The path is passed as the single task argument.
						task.execute(path);
					} else {
						// Mengatur status
						cacheMap.setSaved(fromUri, false);
						// The file is already gone, so the state is reset right away and no
						// DELETED broadcast is sent.
						cacheMap.setStatus(fromUri, ItemStatus.READY);
					}
				}

				return true;
			}
		}

		return false;
	}

	/*
	 * Audio cache berkas cache manajemen
	 */

	/**
	 * Permintaan pemuatan audio cache dari file cache yang ditentukan.
	 *
	 * @param filename
	 * Pengidentifikasi file
	 */
	final void loadCache(String filename) {
		// A request for the file already in loadingFilename is dropped. That field is cleared by
		// the loader receiver on LOADED for the current file, and on CANCELLED, FILE_NOT_FOUND or
		// ERROR.
		if (filename != null && filename.length() > 0
		        && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME", filename);
			loadingFilename = filename; // Mencatat file yang dimuat
			startService(intent);

			// Jika file ini sedang antre, hapus dari antrean
			if (filename.equals(queuedFilename)) {
				// The load has now started, so that queue slot is free.
				queuedFilename = "";
			}
		}
	}

	/**
	 * Permintaan menyimpan audio cache ke file cache yang ditentukan.
	 *
	 * @param filename
	 * Pengidentifikasi file
	 */
	final void saveCache(String filename) {
		// Always saves the current cacheMap, whatever filename is given; startSaver registers that
		// map under the filename before starting the saver.
		startSaver(filename, cacheMap);
	}
	
	/**
	 * Change AudioCacheService's current cache file.
	 *
	 * @param filename The cache file name
	 * @param save Merge the current cache map into an already registered one
	 */
	final void setCurrentFilename(String filename, boolean save) {
		// Two cases. If the filename is not yet registered, a fresh map is made current,
		// registered, and a load is started; the loader's LOADED broadcast later calls this method
		// again with save true. If a map is already registered, it is rewired to this service's
		// listeners and becomes current.
		AudioCacheMap cache = null;

		// The assignment inside the condition keeps the looked-up map in cache for the else
		// branch.
		if ((cache = AudioCacheService.getCacheMap(filename)) == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			// The map is registered before the load request, so getCacheMap(filename) returns it
			// from this point on, including during the LOADED handling that calls back into this
			// method.
			loadCache(filename); // populates cacheMap
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;

			if (save
					&& cacheMap != null
					&& cache != cacheMap) {
				// The previous current map is merged into the registered one before the switch.
				// This is skipped when the two are the same object or when save is false.
				cache.mergeFrom(cacheMap);
			}

			cacheMap = cache;
		}
		// Updated last, so during the merge currentFilename still names the previous file.
		currentFilename = filename;
	}

	/**
	 * Memeriksa apakah URI sedang antre atau sedang diunduh
	 */
	final boolean isPendingDownload(String fromUri) {
		// A null set means nothing is pending.
		return (pendingDownloads != null
		        && fromUri != null
		        && pendingDownloads.contains(fromUri));
	}

	/**
	 * Mencatat URI yang sedang antre atau diunduh
	 */
	private void addPendingDownload(String fromUri) {
		// Created lazily. The receivers set the field back to null whenever the set becomes empty.
		if (pendingDownloads == null) {
			pendingDownloads =
			        new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * One builder is cached and shared. Because setContentText and setProgress change it in place,
	 * the last values set carry over into the next notification built from it. Its channel id
	 * matches the channel that onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (this.notificationBuilder == null) {
			this.notificationBuilder =
			        new NotificationCompat.Builder(
			        getApplicationContext(),
			        "audio_cache")
			        .setContentTitle(
			                getString(R.string.status_downloading))
			        .setCategory(NotificationCompat.CATEGORY_SERVICE)
			        .setSmallIcon(
			                android.R.drawable.stat_sys_download)
			        .setTicker("")
			        .setOnlyAlertOnce(true)
			        .setOngoing(true)
			        .setShowWhen(false);
		}

		return this.notificationBuilder;
	}
	/**
	 * Creates the map before onCreate so IAudioCache calls have something to use. The status
	 * listener is attached later, in onCreate.
	 */
	public AudioCacheService() {
		super();
		this.currentFilename = "";
		this.queuedFilename = "";
		this.cacheMap = new AudioCacheMap(deleteListener);
	}

	/**
	 * Reads the flag written by markNotFound, using the same preferences file and the "notfound_"
	 * key prefix. filename must be non-null; an empty name returns false without reading
	 * preferences.
	 */
	static boolean isMarkedNotFound(Context context, String filename) {
		boolean notFound = false;

		final int len = filename.length();
		if (len > 0) {
			SharedPreferences preferences = context.getSharedPreferences(
				"AudioCacheService",
				Context.MODE_PRIVATE
			);

			if (preferences != null) {
				final String key = "notfound_" + filename;
				notFound = preferences.getBoolean(key, false);
			}
		}

		return notFound;
	}

	/**
	 * A null cache removes the entry, and a null or empty filename is ignored. The null branch
	 * matters because ConcurrentHashMap rejects null values.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0) {
			if (audioCaches == null) {
				audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
			}

			if (audioCaches != null) {
				if (cache != null) {
					audioCaches.put(filename, cache);
				} else {
					audioCaches.remove(filename);
				}
			}
		}
	}



	/**
	 * Called when the active-download count reaches zero and in onDestroy, so the map is written
	 * out only after a status change newer than the last save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			saveCache(currentFilename);
		}
	}

	/**
	 * The intent carries only the filename, and the map is registered under that name just before
	 * the saver is started.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename != null && filename.length() > 0 && cache != null) {
			// A save already running for the same filename makes this a no-op. savingFilename is
			// cleared by the saver receiver on SAVED, CANCELLED or ERROR.
			if (!filename.equals(this.savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, cache);
				intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME", filename);
				this.savingFilename = filename; // Records which file is being saved
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for an unregistered name, or before any map has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap cacheMap = null;

		if (filename != null && filename.length() > 0
		    && audioCaches != null) {
			cacheMap = audioCaches.get(filename);
		}

		return cacheMap;
	}

	/**
	 * apply writes the flag asynchronously. isMarkedNotFound reads it back under the same key.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			final SharedPreferences preferences =
			        context.getSharedPreferences(
			                "AudioCacheService",
			                Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor =
				        preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename,
					        true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Both times start at 0, so this is false until the first status change. For example, a change
	 * at 5,000 ms with the last save at 4,000 ms returns true.
	 */
	private boolean hasUnsavedChanges() {
		return this.lastChangeTime > this.lastSaveTime;
	}

	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT and sends through the local broadcast manager.
	 * Only receivers in this process whose filters include that category will match.
	 */
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the enum name as text, under the FILE key rather than FROM_URI.
	 */
	final void broadcastStatusChange(String fromUri, ItemStatus state) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.STATUS", state.name());
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILE", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The generic error has an empty FILE and no ERROR_MESSAGE extra.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Handler pesan untuk FileDownloader
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * Each of the five actions requires a non-empty FROM_URI. The current map is updated when
		 * the requesting cache file is current, or when this map already has an item for the URI.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The cache file that asked for the download.
			final String requesterFilename =
			        intent.getStringExtra(
			                "com.lanmeren.justinbiebersongoffline.extra.AUDIO_CACHE_FILENAME");
			// A missing requester filename counts as not current.
			final boolean isCurrent =
			        (requesterFilename != null
			        && requesterFilename.equals(
			                AudioCacheService.this.currentFilename));

			if ("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The hasItem fallback means a download asked for by another cache file still
					// updates this map when the URI is in it.
					if (isCurrent
					        || cacheMap.hasItem(fromUri)) {
						final String path =
						        intent.getStringExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.TO_PATH");

						// Mengatur status
						cacheMap.setStatus(
						        fromUri,
						        ItemStatus.DOWNLOADING);
						// Keeps the URI marked as pending while bytes are arriving; a duplicate
						// add changes nothing.
						addPendingDownload(fromUri);

						// Memberitahu pengguna
						broadcastDownloading(fromUri,
						        path);
					}
				}
			}

			if ("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent
					        || cacheMap.hasItem(fromUri)) {
						final String path =
						        intent.getStringExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.TO_PATH");

						// Mengatur status
						cacheMap.setSaved(fromUri, true);
						cacheMap.setStatus(
						        fromUri,
						        ItemStatus.DOWNLOADED);

						final boolean autoPlay =
						        intent.getBooleanExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY",
						                false);

						if (autoPlay) {
							PendingIntent autoPlayIntent =
							        intent.getParcelableExtra(
							                "com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY_INTENT");

							if (autoPlayIntent != null) {
								try {
									// A CanceledException is swallowed, so a cancelled
									// PendingIntent just skips autoplay.
									autoPlayIntent.send();
								} catch (PendingIntent.CanceledException e) {}
							}
						}

						// Computed before the URI is removed from pendingDownloads; after the
						// removal isPendingDownload would return false.
						final boolean wasRequested =
						        (isCurrent
						        || isPendingDownload(
						            fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads
							        .isEmpty()) {
								pendingDownloads
								        = null;
							}
						}

						// Memberitahu pengguna 
						broadcastDownloaded(fromUri, path);

						// Only requested downloads change the counter. For example, with two
						// downloads started the count is 2; the first DOWNLOADED makes it 1, and
						// the second makes it 0, which saves if changed and removes the
						// notification. The clamp keeps the count from going below zero.
						if (wasRequested) {
							// Keep track of outstanding
							// pending downloads
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Also runs when the block above has already updated this map for a URI it
					// contains. The requester's own cache file is updated by AudioCacheUpdater,
					// started as a foreground service.
					if (!isCurrent) {
						// Cache audio lain yang meminta unduhan
						// ini diperbarui lewat AudioCacheUpdater

						final String path =
						        intent.getStringExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.TO_PATH");
						final String filename = requesterFilename;
						final String key = fromUri;
						
						// All three values must be non-empty, or no update is started.
						if (filename != null && !filename.isEmpty()
						    && key != null && !key.isEmpty()
						    && path != null && !path.isEmpty()) {
							Intent updateIntent =
							        new Intent(
							        "com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
							        null,
							        AudioCacheService.this
							        .getApplicationContext(),
							        AudioCacheUpdater.class);

							if (intent != null) {
								// Copying every downloader extra brings AUTOPLAY and
								// AUTOPLAY_INTENT along; the puts that follow then add the
								// updater's own filename, key and path.
								updateIntent.putExtras(
									intent.getExtras()
								);
							}

							updateIntent.putExtra(
							    "com.lanmeren.justinbiebersongoffline.extra.AUDIO_CACHE_FILENAME",
							     filename);
							updateIntent.putExtra(
									"com.lanmeren.justinbiebersongoffline.extra.KEY",
									key);
							updateIntent.putExtra(
							        "com.lanmeren.justinbiebersongoffline.extra.PATH",
							        path);
							
							ContextCompat
							        .startForegroundService(
							        AudioCacheService.this,
							        updateIntent);
						}
					}
				}
			}

			if ("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent
					        || cacheMap.hasItem(fromUri)) {
						// Both values default to 0 when the extra is missing.
						final long progress =
						        intent.getLongExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.PROGRESS_BYTES",
						                0);
						final long contentLength =
						        intent.getLongExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.TOTAL_BYTES",
						                0);
						// Nama file tanpa direktori untuk bilah status
						final String filename;				

						final String path =
						        intent.getStringExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.TO_PATH");

						
						if (path != null) {
							// Keeps the text after the last '/', or after the last '\\' if there
							// is no '/'. For example, "/sdcard/cache/a.mp3" becomes "a.mp3"; a
							// path with neither separator is used whole.
							String baseName = path;
							{
								int pos = baseName
								        .lastIndexOf('/');
								if (pos < 0) {
									pos = baseName
									        .lastIndexOf('\\');
								}
								if (pos >= 0) {
									baseName
									= baseName.substring(pos + 1);
								}
							}

							filename = baseName;
						} else {
							filename = "";
						}

						// Memperbarui bilah status
						// setProgress takes ints, so byte counts must fit in an int. With
						// 5,000,000 of 10,000,000 bytes the bar shows half full. A missing total
						// defaults to 0.
						Notification status = getNotificationBuilder()
						        .setContentText(filename)
						        .setProgress(
						                (int)contentLength,
						                (int)progress,
						                false)
						        .build();

						// Same id as startForeground in download, so the foreground notification
						// is updated in place.
						notificationManager.notify(
						        R.id.audio_download_notification,
						        status);
					}
				}
			}

			// Same bookkeeping as DOWNLOADED, but the saved flag is left alone and no DOWNLOADED
			// broadcast is sent.
			if ("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent
					        || cacheMap.hasItem(fromUri)) {
						// Mengatur status
						cacheMap.setStatus(
						        fromUri,
						        ItemStatus.CANCELLED);

						final boolean wasRequested =
						        (isCurrent
						        || isPendingDownload(
						            fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads
							        .isEmpty()) {
								pendingDownloads
								        = null;
							}
						}

						if (wasRequested) {
							// Melacak
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			// An error with a message sends ERROR_MESSAGE; an empty or missing one falls back to
			// the generic error broadcast.
			if ("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent
					        || cacheMap.hasItem(fromUri)) {
						// Mengatur status
						cacheMap.setStatus(
						        fromUri,
						        ItemStatus.ERROR);

						final String errorMessage =
						        intent.getStringExtra(
						                "com.lanmeren.justinbiebersongoffline.extra.ERROR_MESSAGE");

						final boolean wasRequested =
						        (isCurrent
						        || isPendingDownload(
						            fromUri));

						if (errorMessage != null
						    && errorMessage.length() > 0) {
							// Memberitahu pengguna 
							broadcastErrorMessage(fromUri, errorMessage);
						} else {
							// Memberitahu pengguna 
							broadcastError();
						}

						if (wasRequested) {
							// Melacak
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Penerima Broadcast AudioCacheUpdater untuk memberi tahu AudioCacheService bahwa AudioCacheUpdater selesai
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Results arrive keyed by KEY. Counter bookkeeping happens only for URIs still in
		 * pendingDownloads, which covers downloads this service started for a requester that was
		 * not current when the result arrived.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.KEY");

				if (fromUri != null && fromUri.length() > 0) {
					final String path =
					        intent.getStringExtra(
					                "com.lanmeren.justinbiebersongoffline.extra.PATH");

					// Memutar file jika diminta
					final boolean autoPlay =
					        intent.getBooleanExtra(
					                "com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY",
					                false);

					// For downloads completed for another cache file, autoplay is triggered here
					// rather than in the downloader receiver. A cancelled PendingIntent is
					// ignored.
					if (autoPlay) {
						PendingIntent autoPlayIntent =
								intent.getParcelableExtra(
								"com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException e) {}
						}
					}

					// Pending URIs get the same removal and counter handling as in the downloader
					// receiver. Any other URI only gets the DOWNLOADED broadcast.
					if (AudioCacheService.this
					        .isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads
							        .isEmpty()) {
								pendingDownloads
								        = null;
							}
						}

						// Memberitahu pengguna
						broadcastDownloaded(fromUri,
						        path);

						// Keep track of outstanding pending downloads
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// Memberitahu pengguna
						broadcastDownloaded(fromUri,
						        path);
					}
				}
			}

			// Cancellation and error from the updater send no broadcast; they only release the
			// pending entry and the counter.
			if ("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (AudioCacheService.this
					        .isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads
							        .isEmpty()) {
								pendingDownloads
								= null;
							}
						}

						//  Melacak
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (AudioCacheService.this
					        .isPendingDownload(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads
							        .isEmpty()) {
								pendingDownloads
								        = null;
							}
						}

						// Melacak
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/**
	 * Handler pesan untuk AudioCacheSaver.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Reacts only when the broadcast's filename matches savingFilename, so a stale result for
		 * another save is ignored. All three outcomes clear savingFilename and then start any
		 * queued load.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");
				if (filename != null
				    && filename.equals(
				        AudioCacheService.this.savingFilename)) {
					// Mencatat waktu penyimpanan
					AudioCacheService.this.lastSaveTime =
					        System.currentTimeMillis();

					// Memberitahu pengguna 
					broadcastSaved(filename);
					// Cleared before the queued load starts, so a later save of the same file is
					// accepted.
					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.queuedFilename
					        != null
					        && AudioCacheService
					            .this.queuedFilename
					            .length() > 0) {
						// Memuat cache yang sedang antre
						loadCache(queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}

			if ("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");
				if (filename != null
				    && filename.equals(
				        AudioCacheService.this.savingFilename)) {
					// Memberitahu pengguna
					broadcastCancelled(filename);
					// A cancelled save leaves lastSaveTime unchanged, so the changes still count
					// as unsaved.
					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.queuedFilename
					        != null
					        && AudioCacheService
					            .this.queuedFilename
					           .length() > 0) {
						// Memuat cache yang sedang antre
						loadCache(queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}

			if ("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");
				if (filename != null
				    && filename.equals(
				        AudioCacheService.this.savingFilename)) {
					// Memberitahu pengguna
					broadcastError();
					// A failed save also leaves lastSaveTime unchanged.
					AudioCacheService.this.savingFilename = "";

					if (AudioCacheService.this.queuedFilename
					        != null
					        && AudioCacheService
					            .this.queuedFilename
					               .length() > 0) {
						// Memuat cache yang sedang antre
						loadCache(queuedFilename);
						AudioCacheService.this.queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handler untuk pesan loader AudioCache
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED has two modes chosen by MERGE_AND_DELETE. In merge mode another file's registered
		 * map absorbs the current map and replaces it. Otherwise only a load of the current file
		 * is accepted, and it is installed through setCurrentFilename.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// Dapatkan cache filename
				final String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");

				// Periksa apakah ada nama file
				if (filename != null && filename.length() > 0) {
					// Defaults to false when the loader does not send the extra.
					boolean mergeAndDelete =
					        intent.getBooleanExtra(
					                "com.lanmeren.justinbiebersongoffline.extra.MERGE_AND_DELETE",
					        false);

					// Merge mode never applies to the current file itself; such a broadcast falls
					// through with no effect.
					if (mergeAndDelete) {
						if (filename.length() > 0
						    && !filename.equals(AudioCacheService
						            .this.currentFilename)) {
							// Peta cache yang baru dimuat
							AudioCacheMap source =
							        AudioCacheService
							                .getCacheMap(
							                filename);

							if (source != null) {
								source.deleteListener
								        = deleteListener;
								source.statusListener
								        = statusListener;
								// The current map's entries are merged into the loaded source map,
								// which then becomes current and is registered under
								// currentFilename. The loaded file's own entry, file and flag are
								// then retired: the entry is removed, the file deleted, and the
								// file marked not found.
								if (source != cacheMap
								    && cacheMap != null) {
									source.mergeFrom(
									        cacheMap);
								}
								cacheMap = source; // Switch

								// Mendaftarkan peta cache untuk file saat ini
								AudioCacheService.registerCacheMap(
								        AudioCacheService.this.currentFilename,
								        AudioCacheService.this.cacheMap);

								// Hapus file cache
								File cacheFile =
								        AudioCacheService.this
								                .getFileStreamPath(
								                filename);
								// getFileStreamPath resolves the name inside the app's private
								// files directory.
								final String cacheFileName =
								        cacheFile
								                .getAbsolutePath();
								if (cacheFile.exists()) {
									// Hapus
									FileDeleteTask
									        deleteTask =
									        new FileDeleteTask(
									        new FileDeleteTask
									        .DeleteCallback() {
										// The delete result is not used.
										@Override
										public final void onResult(
										        boolean status) {
											// Tidak ada tindakan lebih lanjut untuk dipanggil kembali
										}
									});

									deleteTask.execute(
									        cacheFileName);
								}

								// Jalankan
								AudioCacheService.markNotFound(
								        AudioCacheService
								                .this,
								        filename);
								// Drops the loaded file's registry entry, so afterwards only
								// currentFilename maps to the merged map.
								if (filename != null
								        && filename.length()
								         > 0
								        && AudioCacheService
								        .audioCaches
								        != null) {
									AudioCacheService.audioCaches.remove(filename);
								}

								// Memperbarui
								AudioCacheService.this
								        .lastChangeTime
								        = System
								        .currentTimeMillis();

								// Memberitahu
								broadcastLoaded(filename);
							}
						} // Tidak merge dan delete jika itu adalah file saat ini
					} else {
						// Jika ini file cache yang sedang aktif
						if (filename.equals(
						            AudioCacheService.this
						            .currentFilename)) {
							// Akhirnya! Mengatur field aktual ke objek baru.
							AudioCacheService.this
							        .setCurrentFilename(
							        filename, true);

							// File dalam antrian sekarang diatur, sehingga dapat dihapus
							if (filename.equals(
							            AudioCacheService.this
							            .queuedFilename)) {
								// The queued load has now been satisfied.
								AudioCacheService.this
								        .queuedFilename
								        = "";
							}

							// Memperbarui
							AudioCacheService.this
							        .lastChangeTime
							        = System
							        .currentTimeMillis();

							// Memberi tahu pengguna
							AudioCacheService.this
							        .broadcastLoaded(
							        filename);

							// Only this branch clears loadingFilename.
							AudioCacheService.this
							        .loadingFilename = "";
						}
					}
				}
			}

			// Stale cancellations for a file that is not loading are ignored.
			if ("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// Dapatkan nama file
				final String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");

				// Memeriksa bahwa kita memuat dan memuat dibatalkan
				if (filename != null
				    && filename.equals(
				        AudioCacheService.this.loadingFilename)) {
					// Memberi tahu pengguna
					broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			}

			// In merge mode only the not-found flag is written, and loadingFilename is left as is.
			// Otherwise a generic error is sent if the file was the one loading.
			if ("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra(
						"com.lanmeren.justinbiebersongoffline.extra.MERGE_AND_DELETE",
						false
				);

				if (mergeAndDelete) {
					// Tandai file ini tidak ditemukan
					AudioCacheService.markNotFound(
					        AudioCacheService.this,
					        filename);
				} else if (filename != null
				    && filename.equals(
				        AudioCacheService.this.loadingFilename)) {
					// Memberitahu pengguna 
					broadcastError();
					AudioCacheService.this.loadingFilename = "";
				}
			}

			// Errors from merge-mode loads are ignored.
			if ("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename =
				        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");

				final boolean mergeAndDelete =
				        intent.getBooleanExtra(
				                "com.lanmeren.justinbiebersongoffline.extra.MERGE_AND_DELETE",
				                false);

				if (!mergeAndDelete) {
					// Memeriksa bahwa kita memuat dan memuat gagal
					if (filename != null
					    && filename.equals(AudioCacheService
					            .this.loadingFilename)) {
						// Memberi tahu pengguna 
						broadcastError();
						AudioCacheService.this
						        .loadingFilename
						        = "";
					}
				}
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/*
	 * Platform utility, implementasi, dan broadcast handler
	 */

	@Override
	public void onCreate() {
		// The broadcast manager is fetched first because every receiver registration below uses
		// it.
		super.onCreate();

		// Mendapatkan pengelola broadcast lokal
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(
		                Context.NOTIFICATION_SERVICE);

		// Notification channels exist only from API 26. The id matches the builder's
		// "audio_cache", and the channel is low importance, hidden on the lock screen, with no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
			        new NotificationChannel(
			        "audio_cache",
			        getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Memastikan peta cache tersedia
		if (this.cacheMap == null || this.cacheMap
		                == AudioCacheMap.EMPTY) {
			// Replaces a null map or the shared EMPTY map with a fresh one, so a status listener
			// is never attached to the shared map.
			this.cacheMap = new AudioCacheMap(deleteListener);
		}
		// Attached here rather than in the constructor, so status changes start producing
		// broadcasts only once broadcastManager exists.
		this.cacheMap.statusListener = statusListener;

		// Mendaftarkan penerima broadcast

		// Mengatur menerima siaran dari FileDownloader
		if (this.downloaderReceiver == null) {
			IntentFilter filter =
			        new IntentFilter(
			                "com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver =
			        new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				// Each filter lists every action its receiver checks, plus the default category
				// the broadcasts carry.
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Mengatur menerima siaran dari AudioCacheSaver
		if (this.saverReceiver == null) {
			IntentFilter filter =
			        new IntentFilter("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset to "" so the receivers' equals checks against savingFilename have a
				// non-null value.
				this.savingFilename = "";
			}
		}

		// Mengatur penerimaan siaran dari AudioCacheLoader
		if (this.loaderReceiver == null) {
			IntentFilter filter =
			        new IntentFilter("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Reset to "" so loadCache and the loader receiver compare against a non-null
				// value.
				this.loadingFilename = "";
			}
		}

		// Menerima Broadcast dari AudioCacheUpdater
		if (this.updaterReceiver == null) {
			IntentFilter filter =
			        new IntentFilter("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.lanmeren.justinbiebersongoffline.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver =
			        new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wraps this instance on each bind, so clients can call the IAudioCache
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind for later binds instead of onBind.
		return true; // Aktifkan onRebind
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Tugas penghentian service
	 */
	@Override
	public void onDestroy() {
		// Membatalkan pendaftaran broadcast receivers
		if (this.downloaderReceiver != null) {
			// Receivers are unregistered before the final save, so no helper result can reach this
			// instance once teardown has started.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			this.downloaderReceiver = null;
		}

		if (this.saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			this.saverReceiver = null;
			// Cleared because the saver receiver that would have cleared it is now gone.
			this.savingFilename = "";
		}

		if (this.loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}

		if (this.updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			this.updaterReceiver = null;
		}

		// Menyelaraskan cache sebelum keluar
		saveIfChanged();

		// Hapus Service instansi untuk cache implementasi yang mendasari
		if (this.cacheMap != null) {
			// A map registered in the static registry outlives the service. Clearing its listeners
			// stops it calling back into this destroyed instance.
			this.cacheMap.statusListener = null;
			this.cacheMap.deleteListener = null;
		}
		// With a null map, the IAudioCache methods fall back to their defaults instead of touching
		// a stale map.
		this.cacheMap = null; // garbage collect friendlier

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Assumes a non-null intent and action. START_NOT_STICKY keeps the system from restarting
		// the service with a null intent after it is killed.
		String action = intent.getAction();

		// START does nothing beyond starting the service.
		if (action.equals("com.lanmeren.justinbiebersongoffline.AudioCache.action.START")) {
		} else if (action.equals("com.lanmeren.justinbiebersongoffline.AudioCache.action.SAVE_CACHE")) {
			String filename =
			        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");
			// A missing filename falls back to currentFilename. If both are empty, startSaver
			// ignores the request.
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null
				    && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}

			final boolean ifChanged =
			        intent.getBooleanExtra(
			                "com.lanmeren.justinbiebersongoffline.extra.ONLY_IF_CHANGED",
			                false);

			// ONLY_IF_CHANGED turns the save into the same check that saveIfChanged uses.
			if (!ifChanged || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.lanmeren.justinbiebersongoffline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FILENAME");

			if (filename == null || filename.length() == 0) {
				if (currentFilename != null
				    && currentFilename.length()
				       > 0) {
					filename = currentFilename;
				}
			}
		
			// loadCache ignores a null or empty name and a file that is already loading.
			loadCache(filename);
		} else if (action.equals("com.lanmeren.justinbiebersongoffline.AudioCache.action.SET_ITEM")) {
			// Tidak ada tindakan
		} else if (action.equals("com.lanmeren.justinbiebersongoffline.AudioCache.action.DOWNLOAD")) {
			final String fromUri =
			        intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
			final boolean forceOverwrite =
			        intent.getBooleanExtra("com.lanmeren.justinbiebersongoffline.extra.OVERWRITE", false);

			final boolean autoPlay =
			        intent.getBooleanExtra("com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY", false);

			final PendingIntent autoPlayIntent =
			        intent.getParcelableExtra("com.lanmeren.justinbiebersongoffline.extra.AUTOPLAY_INTENT");

			// The return value is dropped; callers learn the outcome from the broadcasts.
			download(fromUri, forceOverwrite, autoPlay,
			        autoPlayIntent);
		} else if (action.equals("com.lanmeren.justinbiebersongoffline.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.extra.FROM_URI");
			// The result is dropped here too; deleteCache itself ignores empty or uncached URIs.
			deleteCache(fromUri);
		}

		// Returned for every action, including unknown ones, which are ignored.
		return START_NOT_STICKY;
	}

}
