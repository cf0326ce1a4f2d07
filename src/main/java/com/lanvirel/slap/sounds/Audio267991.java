/*
 * Drives one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and passes play, pause, seek, shuffle and repeat requests to a bound AudioService, while a bound
 * AudioCacheService tracks downloaded copies. The playlist comes either straight from resource
 * string arrays or from Audio267991_PlaylistManager, which answers load, expand and save intents
 * with broadcasts that PlaylistManagerReceiver turns into a new playlist handed to the service.
 * Service broadcasts and a once-a-second updater keep the seek bar, time labels, title and
 * play/pause buttons in step. onStart binds both services and registers the receivers; onStop
 * reverses that, saving an expandable playlist first.
 */
package com.lanvirel.slap.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own track click and
 * context menu listener, so the TrackListAdapter built in refreshAdapter reports taps and long
 * presses back into onTrackClicked, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Audio267991 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.OnTrackClickListener,
	TrackListAdapter.OnTrackContextMenuListener {

	private static boolean sLoggingEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Request code for the system write-settings screen opened by
	 * requestSettingsPermissionAndSetSound; onActivityResult matches on it.
	 */
	private static final int REQUEST_CHECK_SETTINGS = 50;
	/**
	 * Codes 1 to 3 serve twice: as permission request codes and, through pendingRequestCode, as
	 * the record of which sound type the user picked.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND = 3;

	/**
	 * Managed dialog ids for showDialog and removeDialog. Because onPrepareDialog runs on every
	 * showDialog, showing DIALOG_GETTING_TRACK_INFO is what starts a track info load.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder and cleared only in onDestroy; nearly every method
	 * null-checks it because the connection arrives asynchronously after onStart.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between the cache service connecting and disconnecting or onStop; onStart binds again
	 * only while this is false.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started on each cache service connection and cancelled in onStop so the background pass
	 * stops touching the cache after the screen leaves view.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * These track info values are filled by showTrackInfo or the loader callbacks, read by
	 * onPrepareDialog, and written to the saved state so a recreated activity can refill the same
	 * dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being loaded; non-null while the progress dialog is active.
	 * onSaveInstanceState keeps it so a restored progress dialog can restart the load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last item whose info load failed, written by TrackInfoErrorRunnable. It is
	 * volatile because loader callbacks may touch activity state off the main thread. A live
	 * stream whose URL equals it gets empty metadata instead of a new remote fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the PlaylistManager load, expand and save cycle rather
	 * than being built from resources in onCreate.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first of refreshAdapter or onServiceConnected to run with both a playlist and
	 * a service starts playback from track 0, then clears it.
	 */
	private boolean pendingPlayFromStart;
	private boolean retainingConfiguration;
	protected RecyclerView playlistRecycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action item, known only after onCreateOptionsMenu; null when the menu is not
	 * built or the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh spinner request made before the menu existed, so onCreateOptionsMenu can
	 * start it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True from the moment the track info dialog is requested until OK or cancel; saved so a
	 * restored dialog is refilled, and it makes onCreate load the playlist with a zero age limit.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. It can be swapped for the service's instance when both describe
	 * the same list, so index and state changes are then shared.
	 */
	private Playlist playlist;
	private CacheServiceHandle cacheServiceHandle;
	/**
	 * Views below are looked up lazily and cached; setting one to null, as playTrackAt and onStop
	 * do, forces a fresh findViewById next time.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Position of this class name in the activity_000_classes array, used for the share text
	 * fallback title; stays -1 when the name is not listed.
	 */
	int activityClassIndex = -1;
	/**
	 * Pending values carry the chosen sound type and track across the asynchronous permission
	 * dialogs and the settings screen; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so quick successive messages replace its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Both colors are recomputed by applyToolbarTint; active tints play, pause, prev, next and the
	 * time and title text, inactive tints the shuffle and repeat indicators when their mode is
	 * off.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * serviceBound follows the live connection; serviceBindRequested is set when bindService is
	 * called, before the connection arrives. onStop unbinds if either is set, so a bind still in
	 * flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Visibility the next blink step applies to the current time label; flips on each step.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so work posted from loader callbacks through
	 * it runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * Reconciles playlists when the audio service connects: a non-empty service playlist that
	 * matches ours replaces ours so both share one instance, while an empty or missing one is
	 * replaced by ours; either way auto play is turned off.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Assumes the binder is a LocalBinder holding a reference to the service; any other
			// binder type would fail this cast.
			audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
			serviceBound = true;
			// Must follow the assignment above, since refreshSeekBar reads audioService to decide
			// whether the bar is enabled.
			refreshSeekBar();

			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Only a matching service playlist is adopted; a different non-empty one is
					// left playing and ours is not pushed, so the user's other playback is not
					// interrupted.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				// Runs after the service has a playlist, because playTrackAt needs audioService to
				// send the play intent.
				if (pendingPlayFromStart) {
					playTrackAt(0);
					pendingPlayFromStart = false;
				}
			}

			// The indicators follow the saved preferences rather than the service playlist, so
			// every audio screen sharing those preferences shows the same modes.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy, so code
			// after a disconnect still calls the old object.
			serviceBound = false;
		}
	};

	/**
	 * Loads this screen's cache file into the cache service. If nothing is loaded it loads
	 * directly; if another file is loaded it saves that one and records ours in
	 * deferredLoadFileName for loading afterward; if ours is already loaded it clears any deferred
	 * name.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
			cacheServiceBound = true;
			String fileNameToLoad = "Audio267991_cache.dat";
			if (fileNameToLoad.length() > 0) {
				String fileNameLoaded = audioCacheService.loadedFileName;
				if (fileNameLoaded == null || fileNameLoaded.length() == 0) {
					audioCacheService.loadCache(fileNameToLoad);
				} else if (!fileNameToLoad.equals(fileNameLoaded)) {
					audioCacheService.deferredLoadFileName = fileNameToLoad;
					audioCacheService.saveCache(fileNameLoaded);
				} else {
					audioCacheService.deferredLoadFileName = "";
				}
			}
			// A new task per connection, since an AsyncTask can run only once; it reconciles cache
			// flags with storage and playback, then refreshes the list.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio267991.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// Dropping the handle lets the next connection rebuild it.
			cacheServiceHandle = null;
		}
	};

	// Toggles the current time text while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each step sets visibility from blinkVisible and then inverts it, so the label
			// alternates visible and invisible; a null label means the controls are not inflated
			// and the step does nothing.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// =============================================================
	// PERIODIC TASK TO UPDATE SEEKBAR
	// =============================================================
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Without a service or seek bar there is nothing to update, and returning here also
			// ends the repeating chain.
			if (audioService == null) { return; }
			if (seekBar == null) { return; }
			int currentPosition = audioService.getCurrentPosition();
			// The service returns -1 when it has no position; the label then shows 0:00.
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			// Reposts itself every 1000 ms only while playing, so pausing or stopping ends the
			// cycle; refreshSeekBar restarts it when playback resumes.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share text. With title "Song", artist "A" and year "1999" it yields "Song (A,
	 * 1999)"; with only an album "B", "Song (B)". A remote item gets a space and its URL appended.
	 * With no title the URL alone is used, and a null item gives an empty string; the result is
	 * then wrapped by the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String titleText = "";

		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				titleText = trackTitle;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Add artist, album, and year
				if (hasArtist || hasAlbum || hasYear) {
					titleText += " (";
					if (hasArtist) {
						titleText += artist;
						if (hasAlbum) {
							titleText += ", " + album;
						}
						if (hasYear) {
							titleText += ", " + year;
						}
					} else {
						// no artist
						if (hasAlbum) {
							titleText += album;
							if (hasYear) {
								titleText += ", " + year;
							}
						} else {
							// no album
							if (hasYear) {
								titleText += year;
							}
						}
					}
					titleText += ")";
				}

				if (item.isRemote()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += item.url;
				}
			} else {
				// An untitled item falls back to its URL, or to an empty string when the URL is
				// null or empty.
				String itemUrl = item.url;
				if (itemUrl != null && itemUrl.length() > 0) {
					itemUrl = item.url;
				} else {
					itemUrl = "";
				}
				titleText = itemUrl;
			}
		} else {
			titleText = "";
		}

		// Build 'Listening to ...' string
		String nowPlayingMessage = getString(R.string.listening_to, titleText);

		return nowPlayingMessage;
	}

	/**
	 * The pending code and track index are stored before any asynchronous permission step.
	 * onRequestPermissionsResult and the rationale dialog read them back. Both are reset to -1
	 * when the user declines or cancels, and after the sound is set directly.
	 */
	private void requestStorageAndSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// WRITE_EXTERNAL_STORAGE may be granted at install on older systems, in which case the
		// sound is set at once without any dialog.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String permissionRequest = getString(R.string.file_save_permission_request);
				showConfirmDialog(permissionRequest, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored pendingRequestCode is used here rather than requestCode,
							// since the listener runs later and reads the field.
							ActivityCompat.requestPermissions(Audio267991.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
			case REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting a stored copy
	 * no older than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
	 * playlist from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent =
			new Intent("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.LOAD", null, this, Audio267991_PlaylistManager.class);
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.FILENAME", "Audio267991_playlist.json");
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Shows live-stream details. The task and pending item are cleared before posting, marking the
	 * load as finished, and the dialog work is posted to the main thread because callers may be on
	 * a loader thread.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Metadata is compared by reference with the shared empty instance, so only
					// real results from a server add the status block.
					if (metadata != null && metadata != ShoutcastMetadata.empty()) {
						String lineSep = System.getProperty("line.separator");
						if (metadata.getTitle().length() > 0) {
							// The stream's own title is placed two line breaks under the item
							// title; with item "Radio" and metadata title "News" the title becomes
							// "Radio", a blank line, then "News".
							trackInfoTitle = item.title + lineSep + lineSep + metadata.getTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners, and bitrate, each separated by the system
						// line separator.
						StringBuilder sbShoutcast = new StringBuilder();
						sbShoutcast.append(metadata.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string
							.metadata_status_online)).append(lineSep);
						sbShoutcast.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
							.append(lineSep);
						sbShoutcast.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSep);
						sbShoutcast.append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSep);
						sbShoutcast.append(getString(R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sbShoutcast.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// A stream has no artist, album or year here, so those fields are blanked and
					// onPrepareDialog hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Must be set before showDialog, since onPrepareDialog fills the views only
					// while this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasChangedHtml(item.url);
				}
			});
		}
	}

	/**
	 * Switches the shuffle icon between the inactive and active colors. SHUFFLE only recolors the
	 * icon already in place and does not reset the drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist and the service playlist, persists it and
	 * optionally toasts. When turning shuffle on, the service copies the activity's shuffled order
	 * if it fits, so both show the same order.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// The copy is allowed when sizes match or the service list is empty. With 10
					// shuffled items and 10 service items the order is copied; with 12 service
					// items the service shuffles on its own instead.
					boolean validShuffle = playlist.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffledItems.size() == servicePlaylist.items.size());
					if (validShuffle) {
						servicePlaylist.shuffledItems = new ArrayList<AudioItem>(playlist.shuffledItems);
					} else {
						servicePlaylist.shuffle();
					}
				} else {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save to preferences for next playlist to get the shuffle mode
		SharedPreferences prefs = getSharedPreferences("com.lanvirel.slap.sounds.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Picks the repeat icon and color: OFF uses the plain icon in the inactive color, ONE_TRACK
	 * the repeat-one icon in the active color, ALL_TRACKS the plain icon in the active color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

		if (imageView != null) {
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is updated before the local playlist, and the mode is then persisted under
	 * REPEAT_MODE so getSavedRepeatMode, the indicator and the options menu all agree.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		// Save to preferences for next playlist to get the repeat mode
		SharedPreferences prefs = getSharedPreferences("com.lanvirel.slap.sounds.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * an outside tap goes to the separate cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Even when the service is playing, play is shown if
	 * the service is playing a different playlist, since pause would then act on someone else's
	 * playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean actuallyPlaying = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A cached copy counts as available only when the cache service is bound, the name is
	 * non-empty and the file exists at the path the service reports.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for any non-null URL other than the last one that failed; while lastBadHtml is null
	 * every non-null URL counts as changed.
	 */
	private boolean hasChangedHtml(String htmlUrl) {
		return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen where the user grants permission to modify system settings for this
	 * package. The pending values stay set so onActivityResult can carry on with the storage step
	 * after returning.
	 */
	private void requestSettingsPermissionAndSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.lanvirel.slap.sounds"));
					startActivityForResult(intent, REQUEST_CHECK_SETTINGS);
					break;
				}
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping its current track. If the
	 * service's playlist differs from ours field by field and is not the same list as the new one,
	 * the service is left alone. Otherwise the service's current item is located in the new list,
	 * the playback state is copied, and the new list replaces the service's.
	 */
	private void updatePlaylistService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.resetCache();
				boolean isSame;
				// The same object needs no field comparison.
				if (playlist == currentPlaylist) {
					isSame = true;
				} else if (playlist != null) {
					isSame = ObjectUtils.equal(currentPlaylist.expansionType, playlist.expansionType);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.key, playlist.key);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.ownerClassName, playlist.ownerClassName);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.audioFolder, playlist.audioFolder);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.shuffleMode, playlist.shuffleMode);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.trackTitles, playlist.trackTitles);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.repeatMode, playlist.repeatMode);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.trackDescriptions, playlist.trackDescriptions);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.items, playlist.items);
					isSame = isSame && ObjectUtils.equal(currentPlaylist.shuffledItems, playlist.shuffledItems);
				} else {
					isSame = false;
				}

				if (!isSame) {
					if (!currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = currentPlaylist.getCurrentIndex();
					// The stored index is trusted only if it still points at the item the service
					// is playing; otherwise the item is searched for again.
					if (currentIndex == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						// Locate the service's current item in the new playlist, first by item, then by URL
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								currentIndex = newPlaylist.items.indexOf(currentItem);
							}
							// A second pass matches by URL ignoring case. If the service plays
							// "Track.mp3" and the new list holds "track.mp3" at position 2, the
							// index becomes 2.
							if (currentIndex == -1) {
								String currentItemUrl = currentItem.url;
								if (newPlaylist.items != null && currentItemUrl != null) {
									for (int ii = 0, sz = newPlaylist.items.size(); ii < sz; ii += 1) {
										if (currentItemUrl.equalsIgnoreCase(newPlaylist.items.get(ii).url)) {
											currentIndex = ii;
											break;
										}
									}
								}
							}
						}
					}

					// An index not found stays -1 and fails this check, leaving the new playlist's
					// own index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Carries the service's playing, paused or stopped state into the new list so the
				// adapter shows the right state for the current track.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	protected void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means none was supplied, so the active color is taken from the text color of
	 * the toolbar_theme context. The inactive color starts equal to the active one and is derived
	 * from it when that theme attribute resolves. Shuffle and repeat start inactive until their
	 * update methods recolor them.
	 */
	private void applyToolbarTint(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeIconColor = color;
		}
		inactiveIconColor = activeIconColor;
		int toolbarTheme = ThemeUtils.resolveResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeIconColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeIconColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeIconColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and, for a ringtone, that the device has phone service. Each
	 * failure toasts and stops; otherwise SetRingtoneService receives the item, the audio folder
	 * and the type.
	 */
	private void setItemAsSound(int trackIndex, int ringtoneType) {
		boolean isMounted = "mounted".equals(Environment.getExternalStorageState());
		if (!isMounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
				.show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(trackIndex)) {
				item = playlist.getItem(trackIndex);
			}
			if (item == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			} else {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
						.show();
				} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.lanvirel.slap.sounds.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.lanvirel.slap.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
					ringtoneIntent.putExtra("com.lanvirel.slap.sounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
			}
		}
	}

	/**
	 * The view is looked up only once, and the call does nothing if the controls were not
	 * inflated.
	 */
	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Plays one track through the service. It selects the index on the activity playlist, reads
	 * the item from the adapter's playlist, pushes our playlist to the service and sends a play
	 * intent carrying the index. If there is no adapter, no item at that index or no service yet,
	 * nothing is sent.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		TrackListAdapter adapter = (TrackListAdapter) playlistRecycler.getAdapter();
		AudioItem selectedItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null) : null;
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.lanvirel.slap.sounds.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);

			// Clearing the cached view makes refreshSeekBar read the title of the new track from
			// the service.
			trackTitleView = null;

			// The start intent doubles as the bind intent when not yet connected;
			// onServiceConnected then refreshes the seek bar itself.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Gives "audio_event": "Audio" plus "_event", lowercased.
	 */
	private static String getAnalyticsEventName() {
		String eventName = "Audio" + "_event";

		return eventName.toLowerCase();
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * statusText keeps the title for onSaveInstanceState, so the label is restored after
	 * recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to build the playlist from the resource arrays. A template holding
	 * key, expansion type, saved modes and owner class is passed through the manager's static
	 * setter before the service starts. The result comes back as PLAYLIST_EXPANDED, and the
	 * expanded list is saved to the JSON file.
	 */
	private void expandPlaylist() {
		Intent intent =
			new Intent("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio267991_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		builder.key = "Audio267991/playlist_750686_667721_267991";
		builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio267991_PlaylistManager.setPlaylist(builder.build());

		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio267991_track_files);
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio267991_track_titles);
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio267991_track_descriptions);
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio267991_track_types);
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.FILENAME", "Audio267991_playlist.json");
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner now, or when the menu appears; PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING broadcast stops it.
		startRefreshAnimation();
	}

	/**
	 * Puts the current playlist into the list, creating the adapter the first time with this
	 * activity as its listeners. The scroll position saved as listIndex in this activity's own
	 * preferences is restored.
	 */
	private void refreshAdapter() {
		if (playlistRecycler != null) {

			if (playlistRecycler.getAdapter() == null) {
				playlistRecycler.setAdapter(new TrackListAdapter(this, this, this, playlist));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);

				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Starts from the top only when the service is stopped, or paused on a different
			// playlist, so a paused track of this same playlist is not restarted.
			if (pendingPlayFromStart && playlist != null && audioService != null) {
				boolean same = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				pendingPlayFromStart = false;
			}
		}
	}

	/**
	 * Reads the repeat mode from the shared preferences with OFF as default. Since getString then
	 * never returns null and valueOf never does, the fallback to playlist, service and OFF is used
	 * only when no preferences object is returned; a stored name that is not a RepeatMode makes
	 * valueOf throw.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Get the repeat mode from preferences
		SharedPreferences prefs = getSharedPreferences("com.lanvirel.slap.sounds.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		// If no saved repeat mode, get repeat mode from playlist
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode, with SEQUENTIAL as default and the same reach for the
	 * fallback and valueOf.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Get the shuffle mode from preferences
		SharedPreferences prefs = getSharedPreferences("com.lanvirel.slap.sounds.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		// If no saved shuffle mode, get shuffle mode from playlist
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playback state
	 * and current index, to this activity's private preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// Save list index
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when a service is bound and has a playlist matching ours; the play, prev, next,
	 * seek and broadcast handling all branch on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 (M) writing system settings needs no runtime grant, so it is treated as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Removes any pending blink step and forces the label visible, so the time never stays hidden
	 * after playback resumes or stops.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.blinkRunnable);
			blinkTimer.blinking = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A missing TelephonyManager is treated as having phone service; only an explicit
	 * PHONE_TYPE_NONE rules ringtones out.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expanding the refresh item shows the progress action view. Before the menu exists the
	 * request is only recorded, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request so a later menu build does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-finds the seek bar every time, since onStop clears it. The bar is enabled only while the
	 * service plays our playlist: its max becomes the track duration, position and time labels are
	 * filled, user drags seek the service, and the once-a-second updater starts if playing.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// Fills the title only when the cached view was cleared, such as after
					// playTrackAt, so a title set by a broadcast is not overwritten.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Programmatic progress updates are ignored; only user drags seek, and
						// only on our own playlist, though the label follows the drag in both
						// cases.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) { audioService.seekTo(progress); }
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) { }

					@Override
					public final void onStopTrackingTouch(SeekBar bar) { }
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the playlist to the manager through its static setter before starting the save, since
	 * the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent =
			new Intent("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.action.SAVE", null, this, Audio267991_PlaylistManager.class);
		intent.putExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.FILENAME", "Audio267991_playlist.json");
		Audio267991_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The blinking flag makes this idempotent, so repeated pause broadcasts schedule only one
	 * blink step.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.blinking) {
				blinkTimer.handler.postDelayed(blinkTimer.blinkRunnable, blinkTimer.intervalMillis);
				blinkTimer.blinking = true;
			}
		}
	}

	@Override
	public final void onTrackClicked(int trackIndex) {
		if (trackIndex >= 0) {
			playTrackAt(trackIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}

		AudioItem contextItem = playlist.getItem(trackIndex);
		if (contextItem != null) {
			contextMenu.setHeaderTitle(contextItem.title);
			contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled && hasPhoneService()) {
			contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio267991_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the key parentChecker is asked about.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CHECK_SETTINGS) {
			if (canWriteSettings()) {
				// If pending deferred actions can be done, then proceed
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetSound(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Pushes our playlist first, so pressing play takes over the service even if
					// it was holding another list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent startPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays from the selected track, or from 0 without a playlist.
					startPlayIntent.putExtra("com.lanvirel.slap.sounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startPlayIntent.putExtra("com.lanvirel.slap.sounds.extra.PLAYER_TYPE", 0);
					startService(startPlayIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent startPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(startPauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent startStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(startStopIntent);
				}
			} else if (id == R.id.prev) {
				boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist) {
					Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
				if (playingCurrentPlaylist) {
					Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(startIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceType.MANUAL);

						RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode rather than the playlist, so it agrees with the
				// indicator icon.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast for each state.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
		case 1:
			if (ringtoneMenuEnabled) {
				// Sound setting is a chain: write-settings permission first, through the system
				// screen when missing, then storage permission, then setItemAsSound.
				if (canWriteSettings()) {
					requestStorageAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, trackIndex);
				} else {
					requestSettingsPermissionAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE, trackIndex);
				}
			}
			break;
		case 2:
			if (notificationMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, trackIndex);
				} else {
					requestSettingsPermissionAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;
		case 3:
			if (alarmMenuEnabled) {
				if (canWriteSettings()) {
					requestStorageAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, trackIndex);
				} else {
					requestSettingsPermissionAndSetSound(REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND, trackIndex);
				}
			}
			break;
		case 4:
			if (shareMenuEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String text = buildNowPlayingText(selectedItem);
						// buildNowPlayingText always wraps in listening_to, so this fallback to
						// the activity title applies only if that format yields empty text.
						if (text.length() == 0) {
							text = getString(R.string.listening_to, ActivityTitles.getTitleForIndex(this, activityClassIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, text);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					selectedItem.source.isLiveStream();
					pendingTrackInfoItem = selectedItem;
					// Showing the progress dialog is what starts the load, because onPrepareDialog
					// picks the loader for pendingTrackInfoItem.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
					// A bound cache service is called directly; otherwise an intent is sent so the
					// download still starts without the binding.
					if (audioCacheService != null) {
						audioCacheService.downloadItem(selectedItem.url, false, true);
					} else {
						Intent intent =
							new Intent("com.lanvirel.slap.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", selectedItem.url);
						intent.putExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", true);
						startService(intent);
					}

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
		case 12:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadItem(selectedItem.url, false, false);
					} else {
						Intent intent =
							new Intent("com.lanvirel.slap.sounds.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", selectedItem.url);
						intent.putExtra("com.lanvirel.slap.sounds.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					String fileName = selectedItem.url;
					if (audioCacheService.cache != null && fileName != null && fileName.length() > 0) {
						CacheItem.ItemStatus status = audioCacheService.cache.getStatus(fileName);
						// A cancel is sent only for an item whose cache status is DOWNLOADING.
						if (status != CacheItem.ItemStatus.QUEUED && status == CacheItem.ItemStatus.DOWNLOADING) {
							Intent intent =
								new Intent("com.lanvirel.slap.sounds.FileDownloader.action.CANCEL", null, audioCacheService
									.getApplicationContext(), FileDownloader.class);
							intent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", fileName);
							audioCacheService.startService(intent);
						}
					}
				}
			}
			break;
		case 14:
			playTrackAt(trackIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 15:
			playTrackAt(trackIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// are we playing from the requested track item's playlist?
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isIndexSelectable(trackIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			// are we playing from the requested track item's playlist?
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
				&& playlist.isIndexSelectable(trackIndex)) {
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				// are we playing from the requested track item's playlist?
				boolean playingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isIndexSelectable(trackIndex);

				boolean refresh = false;
				// On our playing playlist the service seeks to 0 as well; in both branches the
				// cached progress for the track is reset to 0.
				if (playingCurrentPlaylist) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
					}

					refresh = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(playlist.getItemUrl(trackIndex), 0);
					refresh = true;
				}

				if (refresh) {
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				if (selectedItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteItem(selectedItem.url);
					} else {
						Intent startIntent = new Intent("com.lanvirel.slap.sounds.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						startIntent.putExtra("com.lanvirel.slap.sounds.extra.FROM_URI", selectedItem.url);
						startService(startIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio267991_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) in
			// onToolbarSwatchReady still finds the controls.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
		playlistRecycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecycler.setLayoutManager(layoutManager);

		// Find this activity's position in the list of activity classes
		if (activityClassIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index = -1;
			// Class names in the array are stored without the package prefix; "Audio267991"
			// matches when the class name is the package name plus "." plus that entry.
			for (int ii = 0; ii < classNames.length; ii++) {
				if (className.equals(packagePrefix + classNames[ii])) {
					index = ii;
					break;
				}
			}
			activityClassIndex = index;
		}

		boolean showingDialog;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending load or an open info dialog means a dialog is being restored, which
			// changes the cache age used below.
			showingDialog = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingDialog = false;
		}

		pendingPlayFromStart = false;
		// Only when the manager is not already busy does this screen start a load or build the
		// playlist; otherwise it waits for the manager's broadcast.
		if (!Audio267991_PlaylistManager.isActive(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day, so a saved playlist up to a day old is reused; with a
				// dialog being restored the age is 0.
				loadPlaylist(!showingTrackInfo && !showingDialog ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio267991/playlist_750686_667721_267991";
				// The non-expandable path builds the playlist synchronously from the four resource
				// arrays and shows it at once.
				builder.trackSource = Playlist.Builder.TrackSource.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio267991_track_files),
					resources.getStringArray(R.array.Audio267991_track_titles),
					resources.getStringArray(R.array.Audio267991_track_descriptions),
					resources.getStringArray(R.array.Audio267991_track_types));
				builder.expansionType = Playlist.ExpansionType.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// A fresh start while the manager is busy still needs the expandable flag and
				// refresh action; after recreation both come from saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio267991_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setUpContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			// Saved to lastRotation.
			lastRotation = defaultDisplay.getRotation();
		}
		applyToolbarTint(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog result;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			result = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialogInterface, int i) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();

			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			result = progressDialog;

			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show Share action on toolbar
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		refreshMenuItem = null;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.refresh: {
			savePlaylistPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		}
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.share: {
			String titleText = "";
			if (audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getCurrentTitle();

				// A title equal to the no_track placeholder is not shared.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					titleText = getString(R.string.listening_to, trackTitle);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (titleText.length() > 0) {
						titleText += " ";
					}
					titleText += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				titleText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if (titleText.length() == 0) {
				titleText = getString(R.string.listening_to, ActivityTitles.getTitleForIndex(this, activityClassIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
			startActivity(shareIntent);
			result = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			result = true;
			break;
		default:
			break;
		}

		// Any item not marked handled goes to the base activity.
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				// Title
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}

				// Album
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}

				// Year
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear == null || trackInfoYear.length() <= 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}

				// SHOUTcast
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}

				// Description
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout; scrolling earlier would have
							// no content height to scroll into.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams use the remote loader unless their URL failed last time, in which
				// case the dialog opens with empty metadata instead of retrying.
				if (item.source.isLiveStream()) {
					if (hasChangedHtml(item.url)) {
						pendingTrackInfoItem = item;
						RemoteTrackInfoCallback trackInfoCallback = new RemoteTrackInfoCallback(this, item);
						RemoteTrackInfoLoader remoteLoader = new RemoteTrackInfoLoader(trackInfoCallback);
						trackInfoTask = remoteLoader;
						remoteLoader.execute(new String[]{item.url});
					} else {
						showTrackInfo(item, ShoutcastMetadata.empty());
					}
				} else {
					// Not a live stream
					pendingTrackInfoItem = item;
					LocalTrackInfoCallback trackInfoCallback = new LocalTrackInfoCallback(this, item);
					if (item.isLocal()) {
						LocalTrackInfoLoader localLoader = new LocalTrackInfoLoader(trackInfoCallback);
						trackInfoTask = localLoader;
						try {
							String url = item.url;
							// the playlist may still be loading when a restored dialog is prepared
							String audioFolder = playlist != null ? playlist.audioFolder : Playlist.AUDIO_FOLDER;
							// Asset path joins folder and file: folder "audio" and URL "a.mp3"
							// give "audio/a.mp3"; a null or empty folder uses the URL alone.
							String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + url : url;
							localLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// A missing asset ends the load and reports through the same error
							// runnable the loaders use.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (mainHandler != null) {
								mainHandler.post(new TrackInfoErrorRunnable(this, item));
							}
						}
					} else {
						StreamTrackInfoLoader streamLoader = new StreamTrackInfoLoader(trackInfoCallback);
						trackInfoTask = streamLoader;
						streamLoader.execute(new String[]{item.url});
					}
				}
			} else if (mainHandler != null) {
				// A restored progress dialog with no pending item only gets an error toast.
				mainHandler.post(new NoTrackRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubMenu != null) {
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int currentShuffleMode = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem item = shuffleSubMenu.findItem(currentShuffleMode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int currentRepeatMode;
				switch (repeatMode) {
				case OFF:
					currentRepeatMode = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					currentRepeatMode = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					currentRepeatMode = R.id.repeat_mode_all;
					break;
				default:
					currentRepeatMode = R.id.repeat_mode_off;
					break;
				}

				MenuItem item = repeatSubMenu.findItem(currentRepeatMode);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The track index comes from pendingTrackIndex, stored before the request. The pending values
	 * are reset after any result, including denial and unrelated request codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_SET_RINGTONE:
			// An empty result array, as when the request is interrupted, counts as denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_WRITE_EXTERNAL_STORAGE_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistManagerStatus status = Audio267991_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistManagerStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being kept across a configuration change; onPause resets it.
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			// bindService alone creates the service without starting it, so it stays only as long
			// as bound clients or separate start requests keep it.
			Intent startIntent = new Intent("com.lanvirel.slap.sounds.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.lanvirel.slap.sounds.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			Intent cacheIntent = new Intent("com.lanvirel.slap.sounds.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.broadcast.STATE_CHANGED");
			filter.addAction("com.lanvirel.slap.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanvirel.slap.sounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanvirel.slap.sounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanvirel.slap.sounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lanvirel.slap.sounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on each stop unless a save is already running.
		if (playlistExpandable && !Audio267991_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// onStart always binds the cache service, connected or not yet
		unbindService(audioCacheServiceConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cleared views are looked up again on the next start, since the layout may be recreated.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControls != null) {
				mediaControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTint(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanvirel.slap.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.lanvirel.slap.sounds.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies playlist manager results. LOADED and EXPANDED both adopt the new playlist with the
	 * saved modes, sync it to the service and redraw the controls; LOADED also saves and refreshes
	 * the seek bar, and EXPANDED stops the spinner. NOT_LOADED falls back to expanding, and
	 * ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before the playlist is replaced: the service takes the new list
				// afterward only if it had none or was on our old list.
				boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist));

				Playlist.RepeatMode previousRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio267991_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The saved modes override whatever the loaded list carried.
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;
					updatePlaylistService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylist();

					if (audioServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					refreshSeekBar();

					// A paused track of this playlist starts the time label blinking again after
					// the reload.
					if (audioService != null && isPlayingCurrentPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean audioServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
					.isSameAs(playlist));

				Playlist.RepeatMode previousRepeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode previousShuffleMode = getSavedShuffleMode();

				Playlist newPlaylist = Audio267991_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = previousRepeatMode;
					playlist.shuffleMode = previousShuffleMode;

					updatePlaylistService(playlist);

					refreshAdapter();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());

					if (audioServicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.lanvirel.slap.sounds.Audio267991.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.lanvirel.slap.sounds.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string is not a PlaylistManagerStatus name.
					PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);
					switch (playlistManagerStatus) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives service broadcasts and ignores all of them unless the service is playing our
	 * playlist, so another screen's playback does not move these controls. A missing or unknown
	 * STATE extra makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
			if (playingCurrentPlaylist) {
				if ("com.lanvirel.slap.sounds.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.lanvirel.slap.sounds.extra.STATE");
					intent.getIntExtra("com.lanvirel.slap.sounds.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
					// Preparing shows pause and resets the bar and time to 0:00 while the new
					// track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}

					// Redrawn after every state change so the list's per-track play state matches.
					RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.lanvirel.slap.sounds.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int currentPosition = intent.getIntExtra("com.lanvirel.slap.sounds.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				} else if ("com.lanvirel.slap.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.lanvirel.slap.sounds.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						// A stopped service blanks any incoming text unless the title already
						// shows no_track.
						if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.lanvirel.slap.sounds.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.lanvirel.slap.sounds.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Runs in the background to reconcile cache records with storage and playback. An item marked
	 * downloaded whose file is missing, or whose storage is unavailable, is unmarked; on Wi-Fi
	 * queued items start downloading; the current item gets PLAYING, STREAMING or PAUSED and stale
	 * ones STOPPED. It returns true if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio267991 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				Playlist playlist = activity.playlist;
				AudioCacheService audioCacheService = activity.audioCacheService;
				String storageState = Environment.getExternalStorageState();
				// Read-only storage still counts as available, since cached files only need to be
				// read.
				boolean storageAvailable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
				boolean onWifi = ConnectivityChecker.isWifi();
				AudioService audioService = activity.audioService;
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// On a different playlist the current item is the empty item, which leaves
					// playingThisItem false for every row unless that item's URL matches.
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int sz = playlist.size();
					for (int ii = 0; ii < sz && !isCancelled(); ii++) {
						AudioItem item = playlist.getItem(ii);
						if (item != null) {
							String fileName = item.url;
							// Items match by the key AudioItem derives from each URL, compared
							// ignoring case.
							boolean playingThisItem = currentItem != null && item.url != null && currentItem.url != null && AudioItem.getKey(item.url).equalsIgnoreCase(AudioItem.getKey(currentItem.url));
							if (audioCacheService.hasItem(fileName)) {
								CacheItem cacheItem = audioCacheService.getItem(fileName);
								if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(fileName))) {
									audioCacheService.setDownloaded(fileName, false);
									result = true;
								}

								CacheItem.ItemStatus status = cacheItem.status;
								if (onWifi && status == CacheItem.ItemStatus.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										audioCacheService.downloadItem(item.url, false, false);
									}
								} else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) && (!samePlaylist || !playingThisItem)) {
									audioCacheService.setStatus(fileName, CacheItem.ItemStatus.STOPPED);
									result = true;
								}
							}
							if (samePlaylist && playingThisItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fileName, CacheItem.ItemStatus.STREAMING);
										result = true;
									} else {
										audioCacheService.setStatus(fileName, CacheItem.ItemStatus.PLAYING);
										result = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(fileName, CacheItem.ItemStatus.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					int sz = playlist.size();
					for (int ii = 0; ii < sz && !isCancelled(); ii++) {
						AudioItem item = playlist.getItem(ii);
						if (item != null) {
							String fileName = item.url;
							if (audioCacheService.hasItem(fileName) && audioCacheService.getItem(fileName).downloaded
								&& !(storageAvailable && activity.isCachedFileAvailable(fileName))) {
								audioCacheService.setDownloaded(fileName, false);
								result = true;
							}
						}
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is unboxed to a boolean; the list redraws only if something changed and
			// the task was not cancelled.
			Boolean needRefresh = (Boolean) result;
			if (!isCancelled() && needRefresh && activity.playlistRecycler != null) {
				RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles a remote info result. The stream's title falls back to the item title and artist and
	 * album to empty; the dialog fields are then set on the main thread. A null bundle is treated
	 * as an error.
	 */
	private static final class RemoteTrackInfoCallback implements TrackInfoTask.TrackInfoCallback {
		private final Audio267991 activity;
		private final AudioItem item;

		RemoteTrackInfoCallback(Audio267991 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(Bundle bundle) {
			if (bundle == null) {
				onError(item);
				return;
			}

			final String titleText = bundle.getString(MediaStore.EXTRA_MEDIA_TITLE, item.title);
			final String artistText = bundle.getString(MediaStore.EXTRA_MEDIA_ARTIST, "");
			final String albumText = bundle.getString(MediaStore.EXTRA_MEDIA_ALBUM, "");
			if (activity.mainHandler != null) {
				activity.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
						activity.trackInfoTask = null;
						activity.pendingTrackInfoItem = null;
						activity.trackInfoTitle = titleText;
						activity.trackInfoArtist = artistText;
						activity.trackInfoAlbum = albumText;
						activity.trackInfoYear = "";
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onError(AudioItem audioItem) {
			if (activity.mainHandler != null) {
				activity.mainHandler.post(new TrackInfoErrorRunnable(activity, audioItem));
			}
		}
	}

	/**
	 * Handles results from the local and stream loaders. Unlike the remote callback, it always
	 * keeps the item's own title and takes only artist and album from the bundle.
	 */
	private static final class LocalTrackInfoCallback implements TrackInfoTask.TrackInfoCallback {
		private final Audio267991 activity;
		private final AudioItem item;

		LocalTrackInfoCallback(Audio267991 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void onTrackInfo(Bundle bundle) {
			if (bundle == null) {
				onError(item);
				return;
			}

			final String artistText = bundle.getString(MediaStore.EXTRA_MEDIA_ARTIST, "");
			final String albumText = bundle.getString(MediaStore.EXTRA_MEDIA_ALBUM, "");
			if (activity.mainHandler != null) {
				activity.mainHandler.post(new Runnable() {
					@Override
					public final void run() {
						activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
						activity.trackInfoTask = null;
						activity.pendingTrackInfoItem = null;
						activity.trackInfoTitle = item.title;
						activity.trackInfoArtist = artistText;
						activity.trackInfoAlbum = albumText;
						activity.trackInfoYear = "";
						activity.trackInfoShoutcast = "";
						activity.trackInfoDescription = item.description;
						activity.trackInfoScrollY = 0;
						activity.showingTrackInfo = true;
						activity.showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onError(AudioItem audioItem) {
			if (activity.mainHandler != null) {
				activity.mainHandler.post(new TrackInfoErrorRunnable(activity, audioItem));
			}
		}
	}

	/**
	 * Reports a failed load: it closes the progress dialog, records the URL in lastBadHtml so a
	 * live stream with that URL is not fetched again, and shows an error toast. It does nothing
	 * once the activity is finishing.
	 */
	private static final class TrackInfoErrorRunnable implements Runnable {
		private final Audio267991 activity;
		private final AudioItem item;

		TrackInfoErrorRunnable(Audio267991 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run() {
			if (activity == null || activity.isFinishing()) { return; }
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			activity.lastBadHtml = item.url;
			Toast.makeText(activity, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
		}
	}

	/**
	 * Closes the progress dialog and reports that there is no track to describe, skipping all of
	 * it once the activity is finishing.
	 */
	private static final class NoTrackRunnable implements Runnable {
		private final Audio267991 activity;

		NoTrackRunnable(Audio267991 activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity == null || activity.isFinishing()) { return; }
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
		}
	}
}
