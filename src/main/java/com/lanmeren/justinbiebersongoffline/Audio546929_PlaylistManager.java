/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one queued intent at a
 * time in onHandleIntent according to its action. Each step records its progress through
 * setStatus, which also writes the name into SharedPreferences under "STATUS", so the static
 * isLoading, isSaving and isExpanding helpers can read it without a reference to the service.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved, error) carrying
 * filename, playlist id or status extras. The playlist being worked on lives in a static field:
 * LOAD and EXPAND replace it, and SAVE writes it. EXPAND therefore needs a prior load or
 * setCurrentPlaylist. A CANCEL intent is seen first in onStartCommand, which sets the volatile
 * flags that the worker checks after each step.
 */
package com.lanmeren.justinbiebersongoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistExpander;
import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistExpander.ExpanderState;
import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistFile;
import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio546929_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared by all service instances and by the static getter; onHandleIntent
	 * replaces it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, which is why it and the job fields below are volatile.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * The expander and the playlist file hold the job in progress so that onStartCommand and
	 * onDestroy can mark it cancelled from another thread.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile playlistFile;
	/**
	 * Holds the in-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status;

	public Audio546929_PlaylistManager()
	{
		super("Audio546929_PlaylistManager");
		// UNKNOWN is only kept in memory here; nothing is persisted until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds an explicit LOAD intent for this service. The 0 age extra overrides the one-day
	 * default that onHandleIntent uses when the extra is absent, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.LOAD",
				null, context, Audio546929_PlaylistManager.class);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the age check.
		intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the read is not cancelled, does not end FAILED and is within
	 * the age limit; otherwise it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the
	 * status, or LOADING if the read was cancelled or failed without an exception. For example,
	 * with a max age of 86,400,000 ms (one day) and a file stamped 25 hours ago, the age is
	 * 90,000,000 ms and the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		playlistFile = new PlaylistFile();
		Playlist playlist = null;
		if (playlistFile != null)
		{
			PlaylistStatus failure;
			try
			{
				// The clock is read before the file, so time spent reading does not add to the
				// age; a timestamp in the future gives a negative age, which is treated as stale
				// too.
				long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFileState.FAILED)
				{
					long age = now - playlistFile.timestamp;
					// A playlist older than the allowed age is not used.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.playlistLoaded(playlist);
					return playlist;
				}
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the latest setStatus call from any instance; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * The action and broadcast strings start with this prefix; the extra keys use a different one
	 * without the Audio546929 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * On success the status becomes SAVED and PLAYLIST_SAVED is broadcast with the filename. A
	 * null playlist, a null or empty filename, or an IOException from writing, flushing or closing
	 * falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				// WRITING marks the file as in progress while the stream is open; onStartCommand
				// can still switch it to CANCELLED.
				playlistFile.state = PlaylistFileState.WRITING;
				DataOutputStream stream = null;
				try
				{
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(stream);
					playlistFile.state = PlaylistFileState.DONE;
				}
				catch (IOException e)
				{
					playlistFile.state = PlaylistFileState.FAILED;
					// The exception is rethrown after marking the file FAILED so that the outer
					// catch skips the success broadcast.
					throw e;
				}
				finally
				{
					if (stream != null)
					{
						stream.flush();
						stream.close();
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after this sees the new value;
	 * the blocking write happens on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(
				"com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is always sent, while filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, because an expand intent can end with a
		// save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A read or write still in progress is marked cancelled unless a save is under way, in
		// which case the file is left to finish; a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == PlaylistFileState.READING || playlistFile.state == PlaylistFileState.WRITING))
			playlistFile.state = PlaylistFileState.CANCELLED;
		if (expander != null && (expander.state == ExpanderState.PENDING || expander.state == ExpanderState.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME");
			// Defaults to one day.
			long maxAgeMillis = intent.getLongExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load, because a cancelled read also returns null;
			// a cancelled run reports CANCELLED_LOADING instead of PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				Intent loaded = new Intent();
				loaded.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast is sent, so receivers that
				// call getCurrentPlaylist get the new one.
				currentPlaylist = playlist;
				loaded.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
				loaded.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(loaded);
			} else
			{
				Intent notLoaded = new Intent();
				notLoaded.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND.
				notLoaded.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.STATUS", status.name());
				notLoaded.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(notLoaded);
			}
		} else
		if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist current = currentPlaylist;
			if (current == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = current.id;
			boolean saveAfterExpanding = false;
			// These are the ids of four string arrays, read below and passed to expand in the
			// order files, titles, descriptions, track types.
			int filesResId = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME");
			// A save after expanding is requested only when the filename is not empty and the
			// SAVE_AFTER_EXPANDING flag is set.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expanded = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			} else
			if (current != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					expander = new PlaylistExpander(current.id, current.name);
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The shuffle, repeat, current index and position are copied from the
						// current playlist so the expanded one carries on from the same playback
						// state.
						expander.shuffle = current.shuffle;
						expander.repeat = current.repeat;
						expander.currentIndex = current.currentIndex;
						expander.position = current.position;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is passed the playlist from before expansion, and currentPlaylist
				// is switched to the expanded one only afterwards.
				AudioService.playlistExpanded(current);
				Intent expandedIntent = new Intent();
				expandedIntent.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				expandedIntent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				broadcaster.sendBroadcast(expandedIntent);
				// Listeners get PLAYLIST_EXPANDED before the save runs, so they hear
				// PLAYLIST_SAVED or an error later.
				if (saveAfterExpanding)
					savePlaylist(expanded, filename);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else
		if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.SAVE".equals(action))
		{
			// SAVING is recorded even if savePlaylist then rejects a null playlist or filename and
			// changes it to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME"));
		} else
		if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread when the intent arrives, so a CANCEL takes effect while the
		// worker is still busy; the intent is also queued by super and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && "com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = PlaylistFileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
