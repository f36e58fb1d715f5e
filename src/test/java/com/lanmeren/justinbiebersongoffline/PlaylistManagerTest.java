/*
 * Tests of the Audio546929_PlaylistManager service through its intents. They cover loading a
 * missing file, expanding the string-array resources into the current playlist, saving it and
 * loading it back, and the stale check. They also cover the errors for expanding without a
 * playlist and saving without a name, cancellation, and the status kept in shared preferences.
 * Each intent is sent through Host, which runs the service until nothing is left to do. Results
 * are read from the recorded broadcasts and their STATUS extra.
 */
package com.lanmeren.justinbiebersongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.";
	private static final String EXTRA = "com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.";
	private Host host;

	@Before
	public void setUp() throws Exception {
		host = new Host(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		        PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED",
		        PREFIX + "broadcast.ERROR");
	}

	private Intent intent(String action) {
		return new Intent(PREFIX + "action." + action, null, host.app, Audio546929_PlaylistManager.class);
	}

	private void start(Intent intent) throws Exception {
		host.app.startService(intent);
		host.run();
	}

	private String lastStatus() {
		// This reads the STATUS extra of the newest recorded broadcast, so it needs at least one.
		return host.broadcasts.get(host.broadcasts.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadOfAMissingFileIsNotFound() throws Exception {
		// No playlist file exists at the start of a test, so the load is expected to answer
		// PLAYLIST_NOT_LOADED with NOT_FOUND.
		start(Audio546929_PlaylistManager.createLoadIntent(host.app, "playlist"));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), host.actions());
		assertEquals("NOT_FOUND", lastStatus());
	}

	@Test
	public void expandSavesAndLoadReadsItBack() throws Exception {
		// The playlist starts with no items but carries shuffle, repeat, current index and
		// position. Expanding must keep these while adding the items from the four resource
		// arrays.
		Playlist.PlaylistExpander empty = new Playlist.PlaylistExpander("playlist", "Songs");
		empty.shuffle = true;
		empty.repeat = true;
		empty.currentIndex = 2;
		empty.position = 1234;
		Audio546929_PlaylistManager.setCurrentPlaylist(empty.build());
		start(intent("EXPAND")
		        .putExtra(EXTRA + "FILES_RES_ID", R.array.audio_files)
		        .putExtra(EXTRA + "TITLES_RES_ID", R.array.audio_titles)
		        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audio_descriptions)
		        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audio_track_types)
		        .putExtra(EXTRA + "FILENAME", "playlist")
		        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), host.actions());
		Playlist expanded = Audio546929_PlaylistManager.getCurrentPlaylist();
		// The four arrays give four items, and the last one has the type playlist.
		assertEquals("[Tone A, Tone C, Tone E, All tones]", expanded.items.toString());
		assertEquals("playlist", expanded.items.get(3).type);
		assertEquals("http://localhost:8080/tone-c.mp3", expanded.items.get(1).location);
		assertTrue(expanded.shuffle && expanded.repeat);
		assertEquals(2, expanded.currentIndex);
		assertEquals(1234, expanded.position);

		// With the current playlist cleared, the load must read the saved file. The third
		// broadcast is PLAYLIST_LOADED, and items, description and position match what was saved.
		Audio546929_PlaylistManager.setCurrentPlaylist(null);
		start(Audio546929_PlaylistManager.createLoadIntent(host.app, "playlist"));
		assertEquals("PLAYLIST_LOADED", host.actions().get(2));
		Playlist loaded = Audio546929_PlaylistManager.getCurrentPlaylist();
		assertEquals(expanded.items.toString(), loaded.items.toString());
		assertEquals("A one-second tone at 523 Hz", loaded.items.get(1).description);
		assertEquals(1234, loaded.position);
		assertEquals(PlaylistStatus.FRESH, Audio546929_PlaylistManager.readStatus(host.app));

		// The 20 ms sleep makes the file older than the 10 ms maximum age, so the fourth broadcast
		// is PLAYLIST_NOT_LOADED with STALE.
		Thread.sleep(20);
		start(Audio546929_PlaylistManager.createLoadIntent(host.app, "playlist")
		        .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals("PLAYLIST_NOT_LOADED", host.actions().get(3));
		assertEquals("STALE", lastStatus());
	}

	@Test
	public void expandWithoutPlaylistIsAnError() throws Exception {
		// Host has cleared the current playlist, so EXPAND is expected to send a single ERROR with
		// ERROR_EXPANDING.
		start(intent("EXPAND"));
		assertEquals(Collections.singletonList("ERROR"), host.actions());
		assertEquals("ERROR_EXPANDING", lastStatus());
	}

	@Test
	public void saveWithoutNameIsAnError() throws Exception {
		Audio546929_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
		// An empty filename counts as no name. ERROR_SAVING is both broadcast and stored, and
		// afterwards neither the saving nor the loading query is true.
		start(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
		assertEquals("ERROR_SAVING", lastStatus());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio546929_PlaylistManager.readStatus(host.app));
		assertFalse(Audio546929_PlaylistManager.isSaving(host.app));
		assertFalse(Audio546929_PlaylistManager.isLoading(host.app));
	}

	@Test
	public void loadAndExpandAfterCancelAreCancelled() throws Exception {
		// CANCEL itself sends no recorded broadcast. The later load and expand each send ERROR
		// with their own CANCELLED status, and the last one is stored.
		start(intent("CANCEL"));
		start(Audio546929_PlaylistManager.createLoadIntent(host.app, "playlist"));
		assertEquals(Collections.singletonList("ERROR"), host.actions());
		assertEquals("CANCELLED_LOADING", lastStatus());
		Audio546929_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "P").build());
		start(intent("EXPAND"));
		assertEquals(Arrays.asList("ERROR", "ERROR"), host.actions());
		assertEquals("CANCELLED_EXPANDING", lastStatus());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio546929_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With nothing stored yet, the status reads as UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, Audio546929_PlaylistManager.readStatus(host.app));
		// EXPANDING is written under STATUS in the manager's preferences file. All three queries
		// are expected to report true for that one status.
		host.app.getSharedPreferences("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager", 0)
		        .edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio546929_PlaylistManager.isLoading(host.app));
		assertTrue(Audio546929_PlaylistManager.isSaving(host.app));
		assertTrue(Audio546929_PlaylistManager.isExpanding(host.app));
	}
}
