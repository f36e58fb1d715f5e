/*
 * Tests of AudioCacheService and FileDownloader against the stub server. They cover the order of
 * broadcasts for downloads, the download notification, an answer that is an HTML page, deleting,
 * and saving the cache map and loading it in a new service. They also check a download that
 * finishes after the current cache file changed, and how the downloader treats an existing file
 * and a failed one. Each test starts with the cache bound to the filename "songs" and with the
 * broadcasts from loading it cleared. Downloaded files are compared byte for byte with the stub
 * files.
 */
package com.lanmeren.justinbiebersongoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmeren.justinbiebersongoffline.CacheItem.ItemStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String BROADCAST = "com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.";
	private static final String EXTRA = "com.lanmeren.justinbiebersongoffline.extra.";
	private static final String SONG_A = "http://localhost:8080/tone-a.mp3";
	private static final String SONG_C = "http://localhost:8080/tone-c.mp3";
	private Host host;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// All seven cache broadcasts are recorded. host.actions() reduces each one to its last
		// segment, such as "SAVED".
		host = new Host(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
		        BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "DELETED", BROADCAST + "ERROR");
		cache = host.service(AudioCacheService.class);
		cache.setCurrentFilename("songs", false);
		// Running, then clearing, drops the broadcasts caused by opening "songs", so each test
		// sees only its own.
		host.run();
		host.broadcasts.clear();
	}

	/**
	 * Builds an intent from the action prefix plus the name, with the URI as FROM_URI, and runs
	 * Host until nothing is left to do.
	 */
	private void start(String action, String uri) throws Exception {
		host.app.startService(new Intent("com.lanmeren.justinbiebersongoffline.AudioCache.action." + action,
		        null, host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
		host.run();
	}

	private static void assertServed(String uri, String path) throws Exception {
		// The stub server serves stubs/songs by the last path segment, so the cached file must
		// equal that stub byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/songs", name(uri)).toPath()),
		        Files.readAllBytes(new File(path).toPath()));
	}

	private static String name(String uri) {
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	private Notification downloadNotification() {
		NotificationManager manager = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(R.id.audio_download_notification);
	}

	@Test
	public void downloadsTwoSongsAndSavesTheMap() throws Exception {
		final List<Integer> progress = new ArrayList<Integer>();
		// The receiver listens to FileDownloader's DOWNLOADED broadcast, because the notification
		// must be read at the moment each file finishes.
		IntentFilter filter = new IntentFilter("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// By now the service has shown the PROGRESS before it, and removed it after the last.
				Notification n = downloadNotification();
				// A -1 is recorded when no download notification exists at that moment.
				if (n == null) {
					progress.add(-1);
					return;
				}
				progress.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
				// The notification text is expected to be the file name of the cache path for the
				// URI being downloaded.
				assertEquals(name(cache.getCachePath(intent.getStringExtra(EXTRA + "FROM_URI"))),
				        n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			}
		}, filter);
		PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), 0);
		// Both downloads are queued before anything runs: song A with an auto-play PendingIntent
		// and song C without one.
		cache.download(SONG_A, false, true, autoPlay);
		cache.download(SONG_C, false, false, null);
		host.run();

		// Downloads are expected to run one after the other, each DOWNLOADING followed by its
		// DOWNLOADED. SAVED comes once, after both.
		assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "DOWNLOADING", "DOWNLOADED", "SAVED"), host.actions());
		// The first file sees a notification with progress 4284. The second sees none, so -1 is
		// recorded.
		assertEquals(Arrays.asList(4284, -1), progress);
		for (String song : Arrays.asList(SONG_A, SONG_C)) {
			assertEquals(ItemStatus.DOWNLOADED, cache.getItem(song).status);
			assertTrue(cache.isCached(song));
			assertServed(song, cache.getCachePath(song));
		}
		// Only song A carried a PendingIntent, so exactly one broadcast reaches the application,
		// and it is test.AUTOPLAY.
		assertEquals(1, shadowOf(host.app).getBroadcastIntents().size());
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

		// Starting DOWNLOAD again for a cached URI answers ALREADY_IN_CACHE with the existing path
		// instead of fetching.
		start("DOWNLOAD", SONG_A);
		assertEquals(cache.getCachePath(SONG_A), host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Nothing is downloading, so no notification says so.
		assertNull(downloadNotification());
	}

	@Test
	public void htmlAnswerIsAnError() throws Exception {
		String page = "http://localhost:8080/page.html";
		// The stub answers .html names with 200 and a text/html body. The service is expected to
		// report ERROR with the URI and a message, mark the item ERROR and leave no file.
		start("DOWNLOAD", page);
		assertTrue(host.actions().contains("ERROR"));
		assertEquals(page, host.last("ERROR").getStringExtra(EXTRA + "FILE"));
		assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
		assertEquals(ItemStatus.ERROR, cache.getItem(page).status);
		assertFalse(cache.isCached(page));
		assertFalse(new File(cache.getCachePath(page)).exists());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		start("DOWNLOAD", SONG_A);
		String path = cache.getCachePath(SONG_A);
		start("DELETE", SONG_A);
		// DELETED carries the path of the file that was removed.
		assertEquals(path, host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(SONG_A));
	}

	@Test
	public void savedCacheIsLoadedByANewService() throws Exception {
		start("DOWNLOAD", SONG_A);
		String path = cache.getCachePath(SONG_A);
		host.app.startService(new Intent("com.lanmeren.justinbiebersongoffline.AudioCache.action.SAVE_CACHE",
		        null, host.app, AudioCacheService.class));
		host.run();
		assertEquals("SAVED", host.actions().get(host.actions().size() - 1));

		// A new process: no map registered, a new service.
		host.services.remove(AudioCacheService.class).destroy();
		AudioCacheService.registerCacheMap("songs", null);
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.setCurrentFilename("songs", false);
		host.run();
		// LOADED names the file that was read, and the path of the cached song is the same as
		// before.
		assertEquals("songs", host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(fresh.isCached(SONG_A));
		assertEquals(path, fresh.getCachePath(SONG_A));
	}

	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		cache.download(SONG_A, false, false, null);
		// The current file switches to "other" before the queued download runs. The download must
		// still land in "songs", which is read back from its file below, while the current map has
		// no item for song A.
		cache.setCurrentFilename("other", false);
		host.run();

		String path = host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertNotNull(path);
		assertFalse(cache.hasItem(SONG_A));
		AudioCacheService.registerCacheMap("songs", null);
		AudioCacheMap songs = new AudioCacheMap(null);
		songs.readFile(host.app, "songs");
		assertTrue(songs.isCached(SONG_A));
		assertEquals(ItemStatus.DOWNLOADED, songs.getItem(SONG_A).status);
		assertServed(SONG_A, songs.getFilePath(SONG_A));
	}

	@Test
	public void downloaderKeepsAnExistingFileAndRemovesAPartialOne() throws Exception {
		File existing = new File(host.app.getCacheDir(), "kept.mp3");
		// A file of one byte already sits at the target path. It is expected to be kept unchanged,
		// with an ERROR reported.
		Files.write(existing.toPath(), new byte[] { 1 });
		File missing = new File(host.app.getCacheDir(), "gone.mp3");
		// FileDownloader is started directly with FROM_URI and TO_PATH. gone.mp3 is not on the
		// stub server, so it gets a 404, and the partial file is expected to be gone.
		for (String[] request : new String[][] { { SONG_A, existing.getPath() },
		        { "http://localhost:8080/gone.mp3", missing.getPath() } }) {
			host.app.startService(new Intent(host.app, FileDownloader.class)
			        .putExtra(EXTRA + "FROM_URI", request[0]).putExtra(EXTRA + "TO_PATH", request[1]));
		}
		// Listening starts after the starts but before run(), so both ERROR broadcasts are still
		// recorded.
		host.listen("com.lanmeren.justinbiebersongoffline.FileDownloader.broadcast.ERROR");
		host.run();
		assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(existing.toPath()));
		assertTrue(host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertFalse(missing.exists());
	}
}
