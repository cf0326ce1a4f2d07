/*
 * Runs playlist load, expand, save and cancel requests one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast intent while keeping a status name in shared
 * preferences. A load reads a stored file, refuses it when it is older than the allowed age, and
 * publishes the result through the static current playlist. An expand rebuilds that current
 * playlist from four string-array resources and can save it afterwards; a save writes the current
 * playlist to app-private storage. Cancel requests are caught in onStartCommand on the main
 * thread, which sets the volatile fields the worker checks and stops the service. Static queries
 * read the stored status, so other components can see whether work is under way without binding.
 */
package com.lanvirel.slap.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanvirel.slap.sounds.Playlist.PlaylistExpander;
import com.lanvirel.slap.sounds.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio267991_PlaylistManager extends IntentService
{
	//	BROADCAST INTENT ACTION CONSTANTS
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.ERROR";
	
	//	INTENT ACTION CONSTANTS
	private static final String ACTION_LOAD = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.EXPAND";
	
	//	INTENT EXTRA CONSTANTS
	private static final String EXTRA_FILENAME = "com.lanvirel.slap.sounds.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.lanvirel.slap.sounds.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvirel.slap.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lanvirel.slap.sounds.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanvirel.slap.sounds.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvirel.slap.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvirel.slap.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvirel.slap.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.lanvirel.slap.sounds.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * One day, 86,400,000 ms; the product is evaluated in int arithmetic and still fits, well
	 * under 2^31.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so the playlist outlives each service instance; getPlaylist, setPlaylist and
	 * onHandleIntent all share it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread assigns these and onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Mirrored into shared preferences by setStatus; broadcastError and the not-loaded broadcast
	 * send this in-memory value.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	
	public Audio267991_PlaylistManager()
	{
		super("Audio267991_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null when cancelled, failed, stale or missing, setting a matching status in every
	 * case except cancellation, which the caller reports.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis)
	{
		long playlistFileAge;
		
		playlistFile = new PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Taken before loading, so the time spent reading does not add to the file's age.
				long currentSystemTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || (playlistFile.state == PlaylistFile.FileState.FAILED))
				{
					//	return empty handed because we were cancelled or the file is invalid
					if (playlistFile.state == PlaylistFile.FileState.FAILED)
					{
						setStatus(PlaylistManagerStatus.ERROR_LOADING);
					}
					return null;
				}
				// Example: with the default limit of 86,400,000 and a file written two hours ago,
				// age is 7,200,000 and the playlist is FRESH. A negative age, from a timestamp
				// later than now, fails the test and counts as STALE. A limit of zero or less
				// turns the age check off.
				playlistFileAge = currentSystemTimeMillis - playlistFile.timestampMillis;
				if (maxPlaylistAgeMillis <= 0
					|| ((playlistFileAge >= 0) && (playlistFileAge <= maxPlaylistAgeMillis)))
				{
					Playlist playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistManagerStatus.FRESH);
					return playlist;
				}
				else
				{
					setStatus(PlaylistManagerStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Works from any context, even when the service is not running, because it reads only the
	 * value setStatus committed; with no stored value it reports UNKNOWN.
	 */
	static PlaylistManagerStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 0);
		if (sp != null)
		{
			if (sp.contains(STATUS))
			{
				status = PlaylistManagerStatus.valueOf(sp.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or a missing playlist ends here with ERROR_SAVING and an error
		// broadcast, before any file is opened.
		if ((playlist == null) || (filename == null) || "".equals(filename) )
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVING);
		
		playlistFile = new PlaylistFile(playlist);
		
		boolean saved = false;
		if (playlistFile != null)
		{
			playlistFile.state = PlaylistFile.FileState.RUNNING;
			
			DataOutputStream dos = null;
			try
			{
				// The inner catch marks the file FAILED and rethrows, so the outer catch still
				// sees the error. Close sits in its own finally, so it runs even when flush
				// throws.
				try
				{
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
					playlistFile.write(dos);
					playlistFile.state = PlaylistFile.FileState.FINISHED;
				}
				catch (IOException e)
				{
					playlistFile.state = PlaylistFile.FileState.FAILED;
					throw e;
				}
				finally
				{
					//	a failed flush or close also makes the save fail
					if (dos != null)
					{
						try
						{
							dos.flush();
						}
						finally
						{
							dos.close();
						}
					}
				}
				// Reached only when the write, flush and close all finished without an
				// IOException.
				saved = true;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistManagerStatus.SAVED);
		
		Intent savedPlaylistIntent = new Intent();
		savedPlaylistIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		savedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
		sendBroadcast(savedPlaylistIntent);
	}
	
	/**
	 * commit writes synchronously, so the stored status is already visible to the static queries
	 * when any broadcast that follows is sent.
	 */
	private void setStatus(PlaylistManagerStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, 0);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString(STATUS, status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The status extra is read from the current field, so callers set the status first; every call
	 * site here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(ACTION_BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStoredStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so isActive is true for the
	 * whole expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistManagerStatus status = getStoredStatus(contextWrapper);
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}
	
	static boolean isActive(ContextWrapper contextWrapper)
	{
		return (isLoading(contextWrapper) || isSaving(contextWrapper));
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	/**
	 * A save in progress is left untouched. Only a load that is pending or running is marked
	 * cancelled, and only an expander that is pending or running is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		if ((status != PlaylistManagerStatus.SAVING)
			&& (playlistFile != null)
			&& (playlistFile.state == PlaylistFile.FileState.PENDING || playlistFile.state == PlaylistFile.FileState.RUNNING))
		{
			playlistFile.state = PlaylistFile.FileState.CANCELLED;
		}
		if ((expander != null)
			&& (expander.state == PlaylistExpander.ExpanderState.PENDING || expander.state == PlaylistExpander.ExpanderState.RUNNING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistManagerStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename != null) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
					// Cancellation is checked after the load returns, so a cancel overrides even a
					// playlist that loaded successfully. An expander left cancelled by an earlier
					// expand in this same instance also counts.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers that call getPlaylist see the
							// new playlist.
							currentPlaylist = playlist;
							loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedPlaylistIntent);
						}
						else
						{
							Intent loadedPlaylistIntent = new Intent();
							loadedPlaylistIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING, as set by
							// loadPlaylist, which tells receivers why nothing loaded.
							loadedPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
							loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadedPlaylistIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String newPlaylistId = null;
				setStatus(PlaylistManagerStatus.EXPANDING);
				// A local snapshot, so a setPlaylist call made during expansion does not change
				// which playlist is expanded.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null)
				{
					newPlaylistId = originalPlaylist.id;
					// Missing extras default to 0, which is not a valid resource ID, so callers
					// supply all four IDs.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string blocks saving. A null filename passes this test, and
					// savePlaylist then refuses it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist takes over the original's properties,
								// attributes, settings and extras.
								expander.properties = originalPlaylist.properties;
								expander.attributes = originalPlaylist.attributes;
								expander.settings = originalPlaylist.settings;
								expander.extras = originalPlaylist.extras;
								// expand fills the expander from the four arrays, and build
								// produces the new Playlist.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the null test, so a cancel during expansion is reported as
					// cancelled even when a playlist was built.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else if (playlist == null)
					{
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					}
					else
					{
						setStatus(PlaylistManagerStatus.EXPANDED);
						if (playlist != null)
						{
							Intent expandedPlaylistIntent = new Intent();
							expandedPlaylistIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load branch, so getPlaylist
							// returns the expanded playlist to receivers.
							currentPlaylist = playlist;
							expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(expandedPlaylistIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs on the same worker thread before the next queued intent, so the
							// status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistManagerStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
				// broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//	do nothing, cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * still busy with an earlier intent. The cancel intent is still handed to super, and the
	 * worker later passes over it in onHandleIntent. stopSelf ends the service, which triggers
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
