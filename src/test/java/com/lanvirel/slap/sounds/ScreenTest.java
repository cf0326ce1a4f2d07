/*
 * Launches the Audio267991 screen with its AudioService and checks the toolbar menu, the shuffle
 * and repeat controls, sharing, recreation and time formatting. Every mode change is checked in
 * three places at once: the screen's SharedPreferences, the playlist the track list shows, and the
 * service. A toast confirms each button press, and an indicator carries the play button's color
 * filter while its mode is on. Each action helper clicks or selects and then settles the host so
 * queued work has run before the asserts.
 */
package com.lanvirel.slap.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * The screen's menus, mode buttons, sharing and recreation, run with the real services.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final Host host = new Host();
	private ActivityController<?> controller;
	private Audio267991 activity;
	private AudioService service;
	private SharedPreferences prefs;

	@Before
	public void open() throws Exception {
		controller = host.launch();
		activity = (Audio267991) controller.get();
		service = host.service(AudioService.class);
		// shuffle() and repeat() read the stored modes from this preferences file.
		prefs = activity.getSharedPreferences("com.lanvirel.slap.sounds.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void opensWithTitleAndMenu() {
		assertEquals("Slap Sounds", activity.getSupportActionBar().getTitle());
		for (int id : new int[]{R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop}) {
			assertNotNull(menu().findItem(id));
		}
		// Repeat offers three choices and shuffle offers two.
		assertEquals(3, menu().findItem(R.id.repeat_mode).getSubMenu().size());
		assertEquals(2, menu().findItem(R.id.shuffle_mode).getSubMenu().size());
	}

	// the button toggles the saved mode, not the playlist's
	@Test
	public void shuffleButtonAndMenuToggleSavedMode() {
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		shuffle(Playlist.ShuffleMode.SHUFFLE);
		// Shuffling keeps every item of the list in shuffledItems.
		assertTrue(list().shuffledItems.containsAll(list().items));
		// An active mode's indicator has the same color filter as the play button; when the mode
		// is off the two filters differ.
		assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		shuffle(Playlist.ShuffleMode.SEQUENTIAL);
		assertTrue(checked(R.id.shuffle_mode_off));
		assertTrue(!filter(R.id.play).equals(filter(R.id.indicator_shuffle)));

		// The preference is written directly while the playlist is still SEQUENTIAL, so the menu
		// check and the next button press both follow the stored value, and that press turns
		// shuffle off.
		prefs.edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
		assertTrue(checked(R.id.shuffle_mode_on));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		shuffle(Playlist.ShuffleMode.SEQUENTIAL);

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		shuffle(Playlist.ShuffleMode.SHUFFLE);
	}

	@Test
	public void repeatButtonCyclesAndMenuSets() {
		// From OFF, each click moves to the next mode in the order ONE_TRACK, ALL_TRACKS, OFF and
		// shows its toast.
		String[][] cycle = {{"ONE_TRACK", "Repeating the current track"}, {"ALL_TRACKS", "Repeating all tracks"}, {"OFF", "Repeat is off"}};
		for (String[] step : cycle) {
			click(R.id.indicator_repeat);
			assertEquals(step[1], ShadowToast.getTextOfLatestToast());
			repeat(step[0]);
			assertEquals(!step[0].equals("OFF"), filter(R.id.play).equals(filter(R.id.indicator_repeat)));
		}
		int[] items = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
		String[] modes = {"ALL_TRACKS", "ONE_TRACK", "OFF"};
		for (int i = 0; i < items.length; i++) {
			// Menu items set a mode directly instead of cycling, and the chosen item is checked on
			// the next prepare.
			assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(items[i])));
			repeat(modes[i]);
			assertTrue(checked(items[i]));
		}
	}

	// the menu shares the playing track (or the screen), a row shares its own item
	@Test
	public void shareSendsListeningText() {
		share();
		// With nothing playing, the text names the app.
		assertShared("Listening to Slap Sounds");
		tap(1);
		share();
		assertShared("Listening to Double Slap");

		AudioItem beep = list().getItem(2);
		beep.artist = "Band";
		beep.year = "2001";
		beep.source = AudioItem.Source.REMOTE;
		beep.url = "http://localhost/beep.mp3";
		RoboMenuItem row = new RoboMenuItem(2);
		// Group 4 with item id 2 shares row 2; a remote item adds its artist and year in brackets
		// and then its URL.
		row.setGroupId(4);
		assertTrue(activity.onContextItemSelected(row));
		assertShared("Listening to Beep (Band, 2001) http://localhost/beep.mp3");
	}

	@Test
	public void gotoCurrentTrackSaysNoTrack() {
		assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	// a stopped service gives no title, so only the saved state brings the error back
	@Test
	public void recreationKeepsTitleAndTrackInfo() {
		AudioItem item = list().getItem(3);
		item.source = AudioItem.Source.REMOTE;
		item.url = "http://localhost/gone.mp3";
		ShadowMediaPlayer.addException(DataSource.toDataSource(item.url), new IOException("Cannot open gone.mp3"));
		tap(3);
		// These fields only come back on the new activity if the screen saves and restores them.
		activity.trackInfoTitle = "title";
		activity.trackInfoAlbum = "album";
		activity.trackInfoArtist = "artist";
		activity.trackInfoYear = "year";
		activity.trackInfoShoutcast = "shoutcast";
		activity.trackInfoDescription = "description";
		activity.lastBadHtml = "html";

		// recreate builds a new activity instance from the saved state.
		controller.recreate();
		host.settle();
		Audio267991 again = (Audio267991) controller.get();
		assertTrue(again != activity);
		assertEquals("Cannot open gone.mp3", ((TextView) again.findViewById(R.id.track_title)).getText().toString());
		assertEquals("title album artist year shoutcast description html", again.trackInfoTitle + " " + again.trackInfoAlbum + " "
			+ again.trackInfoArtist + " " + again.trackInfoYear + " " + again.trackInfoShoutcast + " " + again.trackInfoDescription + " " + again.lastBadHtml);
		RecyclerView list = again.findViewById(R.id.recycler);
		// The list is rebuilt with all four tracks.
		assertEquals(4, list.getChildCount());
		assertEquals("Whoosh", ((TextView) list.getChildAt(3)).getText().toString());
	}

	@Test
	public void timeShowsMinutesAndSeconds() {
		assertEquals("0:00", TimeFormatter.format(0));
		// Seconds are padded and minutes are not: 61000 ms is 1 min 1 s, shown as "1:01", and
		// 600000 ms is "10:00".
		assertEquals("1:01", TimeFormatter.format(61000));
		assertEquals("10:00", TimeFormatter.format(600000));
	}

	private void shuffle(Playlist.ShuffleMode mode) {
		assertEquals(mode.name(), prefs.getString("PLAYLIST_MODE", null));
		assertEquals(mode, list().shuffleMode);
		assertEquals(mode, service.getShuffleMode());
	}

	private void repeat(String mode) {
		assertEquals(mode, prefs.getString("REPEAT_MODE", null));
		assertEquals(mode, list().repeatMode.name());
		assertEquals(mode, service.getRepeatMode().name());
	}

	private void share() {
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
	}

	private void assertShared(String text) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("text/plain", intent.getType());
		assertEquals(text, intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	// the playlist the list shows, which is the screen's
	private Playlist list() {
		return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
	}

	private Menu menu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private boolean checked(int id) {
		// onPrepareOptionsMenu runs first so the checks match the current modes.
		activity.onPrepareOptionsMenu(menu());
		return menu().findItem(id).isChecked();
	}

	private Object filter(int id) {
		// Compared with equals to tell whether two buttons share a tint.
		return ((ImageView) activity.findViewById(id)).getColorFilter();
	}

	private void tap(int row) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
		host.settle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}
}
