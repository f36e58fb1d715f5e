package com.lanmeren.justinbiebersongoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistExpander;
import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistExpander.ExpanderState;
import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistFile;
import com.lanmeren.justinbiebersongoffline.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. Results go
 * out as local broadcasts, and each status change is stored in shared preferences so other
 * components can read it.
 */
public class Audio546929_PlaylistManager extends IntentService
{
	/**
	 * Static, so the playlist outlives a single service instance. Successful LOAD and EXPAND
	 * requests replace it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * CANCEL sets these from onStartCommand on the main thread while onHandleIntent reads them on
	 * the worker thread.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	private volatile PlaylistExpander expander;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistStatus status;

	public Audio546929_PlaylistManager()
	{
		super("Audio546929_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String s)
	{
		Intent intent = new Intent("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.LOAD",
				null, context, Audio546929_PlaylistManager.class);
		intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", s);
		// A maximum age of 0 disables the age check.
		intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the read fails, is cancelled, or finds a stale file. A cancelled or FAILED
	 * read sets no status, so LOADING from the caller remains.
	 */
	private Playlist loadPlaylist(String s, long l)
	{
		playlistFile = new PlaylistFile();
		PlaylistFile file = playlistFile;
		Playlist playlist = null;
		if (file != null)
		{
			PlaylistStatus failure;
			try
			{
				long l1 = System.currentTimeMillis();
				playlistFile.read(this, s);
				if (!playlistFile.isCancelled() && playlistFile.state != PlaylistFileState.FAILED)
				{
					// Age in ms from the file's timestamp. A timestamp in the future gives a
					// negative age, which is also treated as stale.
					long l2 = l1 - playlistFile.timestamp;
					// A playlist older than the allowed age is not used.
					if (l > 0L && (l2 < 0L || l2 > l))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = new Playlist(playlistFile, this, (byte) 0);
					setStatus(PlaylistStatus.FRESH);
					AudioService.playlistLoaded(playlist);
					return playlist;
				}
				return playlist;
			}
			catch (FileNotFoundException filenotfoundexception)
			{
				failure = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ioexception)
			{
				ioexception.printStackTrace();
				failure = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failure);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(
				"com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager", 0);
		if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
			playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return playliststatus;
	}

	public static String getActionPrefix()
	{
		return "com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name skips writing and goes straight to ERROR_SAVING with
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String s)
	{
		if (playlist != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try
			{
				PlaylistFile file = playlistFile;
				// While the status is SAVING, onDestroy leaves this WRITING state alone.
				file.state = PlaylistFileState.WRITING;
				DataOutputStream stream = null;
				try
				{
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(s, 0)));
					file.write(stream);
					file.state = PlaylistFileState.DONE;
				}
				catch (IOException exception1)
				{
					file.state = PlaylistFileState.FAILED;
					throw exception1;
				}
				finally
				{
					// The stream is flushed and closed even after a failed write. An IOException
					// from close also ends in ERROR_SAVING.
					if (stream != null)
					{
						stream.flush();
						stream.close();
					}
				}
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", s);
				broadcaster.sendBroadcast(intent);
				return;
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playliststatus)
	{
		status = playliststatus;
		SharedPreferences sharedpreferences = getSharedPreferences(
				"com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager", 0);
		if (sharedpreferences != null)
		{
			SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String s, String s1)
	{
		Intent intent = new Intent();
		intent.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.STATUS", status.name());
		if (s != null)
			intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", s);
		if (s1 != null)
			intent.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.PLAYLIST_ID", s1);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		boolean flag;
		if (readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
			flag = true;
		else
			flag = false;
		return flag;
	}

	static boolean isLoading(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		// Also true while EXPANDING.
		return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus = readStatus(contextwrapper);
		// Also true while EXPANDING.
		return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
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
		// Marks an unfinished read or write as cancelled unless a save is under way, and cancels a
		// pending or running expand.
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
			long l = intent.getLongExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			// A null or empty filename fails before any file is opened.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, l);
			// Cancellation is checked after the load. A cancelled load reports CANCELLED_LOADING
			// even if a playlist was read, and currentPlaylist stays unchanged.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent intent1 = new Intent();
					intent1.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent1.addCategory("android.intent.category.DEFAULT");
					// Set before the broadcast, so receivers can fetch it through
					// getCurrentPlaylist.
					currentPlaylist = playlist;
					intent1.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
					intent1.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(intent1);
				}
			} else
			{
				// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND.
				Intent intent1 = new Intent();
				intent1.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent1.addCategory("android.intent.category.DEFAULT");
				intent1.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.STATUS", status.name());
				intent1.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent1);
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
			String s3 = current.id;
			boolean flag = false;
			// Resource ids of the four string arrays handed to the expander.
			int i = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILES_RES_ID", 0);
			int j = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
			int k = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int l1 = intent.getIntExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String s2 = intent.getStringExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME");
			// An empty filename turns off save-after-expand. A null one does not, and savePlaylist
			// then reports ERROR_SAVING.
			if (!"".equals(s2))
				flag = intent.getBooleanExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist playlist1 = null;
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
						String[] files = resources.getStringArray(i);
						String[] titles = resources.getStringArray(j);
						String[] descriptions = resources.getStringArray(k);
						String[] trackTypes = resources.getStringArray(l1);
						PlaylistExpander playlistexpander = expander;
						// Shuffle, repeat, index and position are carried over from the current
						// playlist.
						playlistexpander.shuffle = current.shuffle;
						playlistexpander.repeat = current.repeat;
						playlistexpander.currentIndex = current.currentIndex;
						playlistexpander.position = current.position;
						playlist1 = playlistexpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, s3);
				return;
			}
			if (playlist1 != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.playlistExpanded(current);
				if (playlist1 != null)
				{
					Intent intent1 = new Intent();
					intent1.setAction("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent1.addCategory("android.intent.category.DEFAULT");
					// The expanded playlist replaces the current one before the broadcast and
					// before any save.
					currentPlaylist = playlist1;
					intent1.putExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
					broadcaster.sendBroadcast(intent1);
				}
				if (flag)
					savePlaylist(playlist1, s2);
			} else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, s3);
			}
		} else
		if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.lanmeren.justinbiebersongoffline.PlaylistManager.extra.FILENAME"));
		} else
		if ("com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.CANCEL".equals(action))
		{
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// Queued intents reach onHandleIntent only after the running one ends, so CANCEL acts here
		// on the main thread. It flags the running read or expand, and cancelled stays set for the
		// life of this instance. The CANCEL intent is still queued through super and then does
		// nothing in onHandleIntent.
		if (intent != null && "com.lanmeren.justinbiebersongoffline.Audio546929.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = PlaylistFileState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, i, j);
	}
}
