package com.lanvirel.slap.sounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays the playlist handed to it with a MediaPlayer. Local tracks come from the assets, remote
 * ones are streamed by URL. State, track, title, position and errors are broadcast.
 */
public class AudioService extends Service
{
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_START = "com.lanvirel.slap.sounds.audio.action.START";
	private static final String ACTION_PLAY = "com.lanvirel.slap.sounds.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.lanvirel.slap.sounds.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.lanvirel.slap.sounds.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.lanvirel.slap.sounds.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.lanvirel.slap.sounds.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "com.lanvirel.slap.sounds.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.lanvirel.slap.sounds.extra.PLAYER_TYPE";

	// the track played when the service is started with START and auto-play is on
	public int startIndex;

	private boolean autoPlay;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private MediaPlayer player;
	private boolean prepared;
	// the track the player holds; null while stopped
	private AudioItem currentItem;
	// the downloaded file the player reads instead of the track's url, or null
	private String currentPath;

	// a track downloaded with auto-play on is played from its file
	private final BroadcastReceiver downloadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fromUri = intent.getStringExtra("com.lanvirel.slap.sounds.extra.FROM_URI");
			if (playlist == null || fromUri == null || !intent.getBooleanExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", false))
			{
				return;
			}
			for (int i = 0; i < playlist.size(); i++)
			{
				if (fromUri.equals(playlist.getItemUrl(i)))
				{
					playTrack(i, intent.getStringExtra("com.lanvirel.slap.sounds.extra.TO_PATH"));
					return;
				}
			}
		}
	};

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			prepared = true;
			mp.start();
			setState(PlaybackState.Playing);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC))
			{
				playTrack(playlist.getCurrentIndex());
			}
			else
			{
				stop();
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			fail("MediaPlayer error " + what + ", " + extra);
			// handled, so no completion follows
			return true;
		}
	};

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	// the playlist takes over the service's playback state
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getCurrentTitle()
	{
		return (currentItem != null && currentItem.title != null) ? currentItem.title : "";
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	// remote tracks are played by URL, unless from their downloaded file
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote() && currentPath == null;
	}

	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int millis)
	{
		if (prepared)
		{
			player.seekTo(millis);
			Intent intent = new Intent("com.lanvirel.slap.sounds.broadcast.POSITION_CHANGED");
			intent.putExtra("com.lanvirel.slap.sounds.extra.SEEK_POSITION", millis);
			broadcast(intent);
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public String getNextAction() { return ACTION_NEXT; }

	@Override
	public IBinder onBind(Intent intent)
	{
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return new LocalBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			if (ACTION_START.equals(action))
			{
				if (autoPlay)
				{
					playTrack(startIndex);
				}
			}
			else if (ACTION_PLAY.equals(action))
			{
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause();
			}
			else if (ACTION_STOP.equals(action))
			{
				stop();
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				previous();
			}
			else if (ACTION_NEXT.equals(action))
			{
				next();
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.AudioCache.broadcast.DOWNLOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver(downloadedReceiver, filter);
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(downloadedReceiver);
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * A paused track is resumed when it is the one asked for, or when no index (-1) is given.
	 * Otherwise -1 plays the current track, or the first when there is none.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		if (state == PlaybackState.Paused && (index == -1 || AudioItem.isSameItem(playlist.getItem(index), currentItem)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		if (index == -1)
		{
			// from -1, advance selects the first track of the order in force
			if (!playlist.isValidIndex(playlist.getCurrentIndex()) && !playlist.advance(Playlist.AdvanceType.MANUAL))
			{
				return;
			}
			index = playlist.getCurrentIndex();
		}
		playTrack(index);
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
	}

	// at the first track without a wrap, previous() stays put and that track starts again
	private void previous()
	{
		if (playlist != null)
		{
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void next()
	{
		if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL))
		{
			playTrack(playlist.getCurrentIndex());
		}
	}

	private void playTrack(int index)
	{
		playTrack(index, null);
	}

	/**
	 * Selects the track and prepares it from the start, from the file at path when one is given.
	 * Nothing happens for an invalid index.
	 */
	private void playTrack(int index, String path)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null)
		{
			return;
		}

		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		currentPath = path;

		Intent trackIntent = new Intent("com.lanvirel.slap.sounds.broadcast.TRACK_CHANGED");
		trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
		broadcast(trackIntent);
		setState(PlaybackState.Preparing);
		Intent textIntent = new Intent("com.lanvirel.slap.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
		textIntent.putExtra("com.lanvirel.slap.sounds.extra.NOW_PLAYING_TEXT", getCurrentTitle());
		broadcast(textIntent);

		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(errorListener);
		try
		{
			if (path != null)
			{
				player.setDataSource(path);
			}
			else if (item.isLocal())
			{
				AssetFileDescriptor afd = getAssets().openFd(playlist.audioFolder + "/" + item.url);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					afd.close();
				}
			}
			else
			{
				player.setDataSource(item.url);
			}
			player.prepareAsync();
		}
		catch (Exception e)
		{
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	// a track that cannot play stops the player and reports why
	private void fail(String message)
	{
		stop();
		Intent intent = new Intent("com.lanvirel.slap.sounds.broadcast.ERROR");
		intent.putExtra("com.lanvirel.slap.sounds.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		prepared = false;
	}

	// the state is kept in the playlist too, so its list shows it
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playbackState = newState;
		}
		Intent intent = new Intent("com.lanvirel.slap.sounds.broadcast.STATE_CHANGED");
		intent.putExtra("com.lanvirel.slap.sounds.extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}
}
