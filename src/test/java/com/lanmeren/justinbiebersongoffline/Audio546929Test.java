/*
 * End-to-end Robolectric tests of the main activity, run against the stub server that Host
 * provides. They cover four flows: launching lists the songs, a tap downloads through
 * AudioCacheService and plays on AudioService's player, a tap on the playlist row plays its first
 * entry, and a long tap shows track info. Track info comes from metadata, from a fallback after a
 * delay, or ends in an error toast. Most steps call host.run() so services, tasks and loopers
 * finish before anything is checked.
 */
package com.lanmeren.justinbiebersongoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio546929Test {
	private static final String SONG_A = "http://localhost:8080/tone-a.mp3";
	private Host host;
	private AudioCacheService cache;
	private Audio546929 activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Only the cache's DOWNLOADING broadcast is recorded, so broadcasts.size() counts the
		// downloads that were started.
		host = new Host("com.lanmeren.justinbiebersongoffline.AudioCache.broadcast.DOWNLOADING");
		// Every data source gets media info with a 1000 ms duration and no preparation delay, so
		// the shadow player can prepare and start any file.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		activity = host.launch();
		cache = host.service(AudioCacheService.class);
		list = activity.getListView();
	}

	private void tap(int position) throws Exception {
		// The tap goes through the list's item click listener with a null view and the position as
		// id. host.run() then lets the download and playback finish.
		list.performItemClick(null, position, position);
		host.run();
	}

	private void longTap(int position) {
		// The long-click listener is called directly and nothing is run afterwards, so each test
		// decides how the looper and tasks advance.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private MediaPlayer player() {
		return host.service(AudioService.class).player;
	}

	private String shownInfo() {
		// The info dialog is expected to show the formatted track_info string as its message.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void launchListsTheSongsThroughExpandThenLoad() throws Exception {
		assertEquals(4, list.getCount());
		assertEquals("Tone A", list.getItemAtPosition(0).toString());
		assertEquals(PlaylistStatus.SAVED, Audio546929_PlaylistManager.readStatus(host.app));

		// Clearing the current playlist before relaunching makes the second launch read the saved
		// file, so the status is expected to be FRESH instead of SAVED.
		activity.finish();
		Audio546929_PlaylistManager.setCurrentPlaylist(null);
		ListView again = host.launch().getListView();
		assertEquals(PlaylistStatus.FRESH, Audio546929_PlaylistManager.readStatus(host.app));
		assertEquals("All tones", again.getItemAtPosition(3).toString());
	}

	@Test
	public void tapDownloadsThenPlaysTheCachedFile() throws Exception {
		tap(0);
		String path = cache.getCachePath(SONG_A);
		assertTrue(cache.isCached(SONG_A));
		assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
		assertEquals(1, host.broadcasts.size());

		// The second tap finds the song cached and plays the same path without a new download, so
		// the broadcast count stays at 1.
		tap(0);
		assertEquals(DataSource.toDataSource(path), shadowOf(player()).getDataSource());
		assertEquals(1, host.broadcasts.size());

		// The player is kept before Stop, which is expected to release it (state END) and leave
		// AudioService with no player.
		MediaPlayer playing = player();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.run();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(playing).getState());
		assertNull(player());
	}

	@Test
	public void tapOnThePlaylistPlaysItsFirstEntry() throws Exception {
		tap(3);
		assertEquals(DataSource.toDataSource(SONG_A), shadowOf(player()).getDataSource());
		assertNull(activity.errorMessage);

		// The stub server has no gone.m3u, so the fetch fails with an IOException (code -1).
		// PlaylistItemListener stores that message, which names the URL, as errorMessage.
		Audio546929_PlaylistManager.getCurrentPlaylist().items.set(3,
		        new AudioItem("Gone", "http://localhost:8080/gone.m3u", "", "playlist"));
		tap(3);
		assertTrue(activity.errorMessage.contains("gone.m3u"));
	}

	@Test
	public void longTapShowsTheTrackInfo() throws Exception {
		// Tapping first caches the song, so the metadata is registered on the cached path, where
		// the info is read. The location shown is still the song's URL.
		tap(0);
		DataSource cached = DataSource.toDataSource(cache.getCachePath(SONG_A));
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		longTap(0);
		host.run();
		assertEquals(activity.getString(R.string.track_info, "Tone A", "Sine", "Tones", "2026", "",
		        SONG_A), shownInfo());
	}

	@Test
	public void slowTrackInfoShowsTitleAndLocationOnly() throws Exception {
		longTap(1);
		// Only the main looper is idled, and past the fallback's delay. The metadata task waits in
		// Host's paused executor, so the fallback dialog with title and location comes first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		String expected = activity.getString(R.string.track_info, "Tone C", "", "", "", "",
		        "http://localhost:8080/tone-c.mp3");
		assertEquals(expected, shownInfo());
		// Metadata added later and the task then run must leave the fallback dialog unchanged.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8080/tone-c.mp3"),
		        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Late");
		host.run();
		assertEquals(expected, shownInfo());
	}

	@Test
	public void failedTrackInfoShowsTheToast() throws Exception {
		tap(0);
		// The retriever throws for the cached path, so reading the info fails and the
		// unable_to_get_track_info toast is expected.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(cache.getCachePath(SONG_A)),
		        new IllegalArgumentException("unreadable"));
		longTap(0);
		host.run();
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}
}
