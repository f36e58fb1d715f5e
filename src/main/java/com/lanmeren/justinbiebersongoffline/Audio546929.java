/*
 * The song list. It binds AudioCacheService to get the cache, registers for the playlist manager's
 * local broadcasts, and then asks the manager to load the "playlist" file. If nothing was saved,
 * it builds an empty playlist and has the manager fill it from four string arrays and save it. A
 * loaded or expanded playlist fills the list. A tap either plays at once, requests a download that
 * starts playback when it ends, or fetches a playlist entry; a long tap reads track info in the
 * background behind a progress dialog.
 */
package com.lanmeren.justinbiebersongoffline;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The song list: a tap plays a song (downloading it into the cache first) or a playlist's first
 * entry, a long tap shows the track info.
 */
public class Audio546929 extends ListActivity {
	String errorMessage;
	/**
	 * The info fields are read only by onCreateDialog(2), which formats them into the track_info
	 * string when it builds the dialog.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	boolean trackInfoLoaded;

	/**
	 * Created on the thread that constructs the activity, the main one, so the track info fallback
	 * runs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Null until onServiceConnected and again after a disconnect. Each use checks it, and a tap
	 * while it is null goes straight to playback.
	 */
	private IAudioCache cache;
	/** Shows the info without waiting longer for the read */
	private Runnable trackInfoFallback;
	/** The track info read under way; an answer of another one is dropped */
	private Object trackInfoRequest;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			AudioCacheService service = ((ServiceBinder<AudioCacheService>) binder).getService();
			// Points the service at "audio_cache", the map name AudioService also looks up, before
			// the field publishes it.
			service.setCurrentFilename("audio_cache", false);
			cache = service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
			        .equals(intent.getAction())) {
				// No saved playlist: make it from the app's arrays and save it.
				Audio546929_PlaylistManager.setCurrentPlaylist(
				        new Playlist.PlaylistExpander("playlist", getString(R.string.app_name)).build());
				// FILENAME "playlist" is the name that onCreate loads, so a later start finds the
				// saved list. An EXPANDED broadcast lands in the other branch.
				Intent expand = new Intent("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.EXPAND",
				        null, Audio546929.this, Audio546929_PlaylistManager.class);
				expand.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILES_RES_ID", R.array.audio_files);
				expand.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.audio_titles);
				expand.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.audio_descriptions);
				expand.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.audio_track_types);
				expand.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", "playlist");
				expand.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				// LOADED and EXPANDED both land here. The adapter shows each AudioItem by its
				// title through toString.
				setListAdapter(new ArrayAdapter<AudioItem>(Audio546929.this,
				        android.R.layout.simple_list_item_1,
				        Audio546929_PlaylistManager.getCurrentPlaylist().items));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binding is asynchronous, so cache stays null until the connection callback runs.
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(
		        "com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_LOADED");
		filter.addAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request below, so its answer cannot arrive unheard.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo((AudioItem) parent.getItemAtPosition(position));
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});

		startService(Audio546929_PlaylistManager.createLoadIntent(this, "playlist"));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(connection);
		super.onDestroy();
	}

	/**
	 * INDEX comes from indexOf, which for AudioItem compares identity since it has no equals. An
	 * item not in the current playlist gives -1, which AudioService ignores. Without LOCATION,
	 * AudioService picks the cached file or the URL.
	 */
	private Intent playIntent(AudioItem item, String location) {
		Intent intent = new Intent("com.lanmeren.justinbiebersongoffline.AudioService.action.PLAY", null,
		        this, AudioService.class);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.INDEX",
		        Audio546929_PlaylistManager.getCurrentPlaylist().items.indexOf(item));
		if (location != null) {
			intent.putExtra("com.lanmeren.justinbiebersongoffline.extra.LOCATION", location);
		}
		return intent;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AudioItem item = (AudioItem) l.getItemAtPosition(position);
		if ("playlist".equals(item.type)) {
			new PlaylistRequest(item.location, new PlaylistItemListener(this, item)).start();
		} else if (cache != null && !cache.isCached(item.location)) {
			// The cache plays it through this intent once the download ends.
			PendingIntent autoPlay = PendingIntent.getService(this, position,
			        playIntent(item, null), PendingIntent.FLAG_UPDATE_CURRENT);
			// The PendingIntent's request code is the row position. Different rows keep separate
			// intents, while a second tap on the same row updates the first one's extras through
			// FLAG_UPDATE_CURRENT.
			cache.download(item.location, false, true, autoPlay);
		} else {
			// Reached when the song is cached, and also while cache is null. AudioService then
			// chooses between the cached file and the URL itself.
			startService(playIntent(item, null));
		}
	}

	/** Plays the playlist item with the fetched playlist's first entry. */
	static void playFirstEntry(Audio546929 owner, AudioItem item, PlaylistResult result) {
		// The first fetched entry goes in as LOCATION, so AudioService plays that stream instead
		// of looking in the cache. Entries must not be empty.
		owner.startService(owner.playIntent(item, result.entries.get(0)));
	}

	/** Drops the old info dialog, so that the next showDialog(2) shows the new fields. */
	static void removeInfoDialog(Audio546929 owner) {
		// Dialogs made in onCreateDialog are kept per id and reshown as first built, so removal is
		// needed for dialog 2 to be rebuilt from the current fields.
		owner.removeDialog(2);
	}

	static void cancelTrackInfoFallback(Audio546929 owner) {
		owner.handler.removeCallbacks(owner.trackInfoFallback);
	}

	/** Ends the track info request: an answer that comes later is dropped. */
	static void endTrackInfoRequest(Audio546929 owner) {
		owner.trackInfoRequest = null;
	}

	/**
	 * Each call tags its read with a new object stored in trackInfoRequest, and onPostExecute
	 * drops any answer whose tag is no longer there. Long-tapping A and then B leaves only B's
	 * answer, and after endTrackInfoRequest no answer is used. The fallback fires after 5000 ms
	 * unless it is cancelled.
	 */
	private void showTrackInfo(final AudioItem item) {
		showDialog(3);
		trackInfoFallback = new TrackInfoFallback(this, item);
		handler.postDelayed(trackInfoFallback, 5000);
		// A cached song is read from its file path, otherwise from its URL.
		final String location = (cache != null && cache.isCached(item.location))
		        ? cache.getCachePath(item.location) : item.location;
		final Object request = new Object();
		trackInfoRequest = request;
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... unused) {
				try {
					// Exceptions are returned, not thrown, so onPostExecute on the main thread can
					// tell a failure apart by instanceof.
					return TrackInfo.read(location);
				} catch (Exception e) {
					return e;
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				if (trackInfoRequest != request) {
					return;
				}
				if (result instanceof Exception) {
					// Cancelled first, so the fallback does not show info after the error.
					cancelTrackInfoFallback(Audio546929.this);
					new TrackInfoErrorToast(Audio546929.this).run();
				} else {
					new TrackInfoDialogCallback(Audio546929.this, item).onTrackInfo((TrackInfo) result);
				}
			}
		}.execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Dialog 2 shows the info fields; dialog 3 is the progress dialog shown while reading.
			return new AlertDialog.Builder(this)
			        .setMessage(getString(R.string.track_info, infoTitle, infoArtist, infoAlbum,
			                infoYear, infoComment, infoLocation))
			        .create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.stop, Menu.NONE, R.string.stop);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.stop) {
			// STOP makes AudioService release its player and stop itself.
			startService(new Intent("com.lanmeren.justinbiebersongoffline.AudioService.action.STOP", null,
			        this, AudioService.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
