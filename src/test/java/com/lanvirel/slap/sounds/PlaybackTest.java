/*
 * Drives the launched Audio267991 screen and its AudioService together through row taps, button
 * clicks, seek bar callbacks and menu items, then checks that the service state and the views
 * agree. Each helper performs one action and then settles the host so queued work has run before
 * the asserts. host.play advances playback by the given milliseconds, as the seek bar and time
 * labels show. Setup builds a new Host and launches a new screen for every test, then fetches the
 * AudioService from that host.
 */
package com.lanvirel.slap.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Playback as the screen and AudioService run it together: taps, buttons, seek bar, menus.
 * Settling lets the clock run a few ms, so playing positions are checked to within 100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private Host host;
	private Audio267991 activity;
	private AudioService service;

	@Before
	public void open() throws Exception {
		host = new Host();
		activity = (Audio267991) host.launch().get();
		service = host.service(AudioService.class);
	}

	@Test
	public void tapPlaysTrack() {
		tap(1);
		assertTrack(1, "Double Slap");
		assertEquals("0:03", text(R.id.time_total));
		// While the track plays only the pause button shows; the play button comes back once the
		// service is paused or stopped, as later tests check.
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		host.play(1000);
		// Progress follows the position in milliseconds: after 1000 ms of play the bar sits near
		// 1000 and the label reads 0:01.
		assertEquals(1000, ((SeekBar) view(R.id.seekbar)).getProgress(), 100);
		assertEquals("0:01", text(R.id.time_current));
	}

	@Test
	public void pauseBlinksAndPlayResumes() {
		tap(0);
		host.play(1000);
		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		View time = view(R.id.time_current);
		// After a pause the current time blinks: it is hidden after 500 ms and shown again after
		// another 500 ms.
		host.play(500);
		assertEquals(View.INVISIBLE, time.getVisibility());
		host.play(500);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.play(500);
		click(R.id.play);
		assertTrack(0, "Slap");
		// Resuming keeps the paused position near 1000 ms even though 1500 ms passed while paused,
		// and the label no longer blinks.
		assertEquals(1000, service.getCurrentPosition(), 100);
		assertEquals(View.VISIBLE, time.getVisibility());
		host.play(500);
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void nextAndPrevChangeTrack() {
		tap(1);
		click(R.id.next);
		assertTrack(2, "Beep");
		click(R.id.prev);
		assertTrack(1, "Double Slap");
	}

	// the refreshed list keeps the playing track current
	@Test
	public void refreshKeepsPlayingTrack() {
		tap(1);
		activity.onOptionsItemSelected(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh));
		host.settle();
		assertTrack(1, "Double Slap");
		click(R.id.next);
		assertTrack(2, "Beep");
	}

	// only a user drag seeks, and only a prepared track
	@Test
	public void seekBarDragSeeks() {
		tap(0);
		SeekBar bar = (SeekBar) view(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// The third argument is fromUser; only true seeks, so the false call at 500 leaves the
		// position at 2000.
		drag.onProgressChanged(bar, 2000, true);
		host.settle();
		assertEquals(2000, service.getCurrentPosition(), 100);
		assertEquals("0:02", text(R.id.time_current));
		drag.onProgressChanged(bar, 500, false);
		host.settle();
		assertEquals(2000, service.getCurrentPosition(), 100);
		click(R.id.pause);
		drag.onProgressChanged(bar, 1000, true);
		host.settle();
		// No tolerance here: a paused track does not move while settling, so the seek lands
		// exactly on 1000.
		assertEquals(1000, service.getCurrentPosition());
		assertTrue(service.isPaused());
		stopMenu();
		drag.onProgressChanged(bar, 1500, true);
		host.settle();
		// After the stop menu there is no prepared track, so the position reads -1 and the drag
		// does not change it.
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void stopMenuStopsAndClearsTitle() {
		tap(2);
		host.play(1000);
		stopMenu();
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// Stopping clears the title and resets the current time to 0:00.
		assertEquals("", text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void contextMenuPlaysPausesRewindsStops() {
		// The group id picks the context action and the item id is the track index; the asserts
		// below show 14 starts track 2, 16 pauses, 18 rewinds without resuming, 15 plays again
		// from 0 and 17 stops.
		context(14, 2);
		assertTrack(2, "Beep");
		host.play(1000);
		context(16, 2);
		assertTrue(service.isPaused());
		context(18, 2);
		// Exactly 0 because the rewound track stays paused, so settling cannot move it.
		assertEquals(0, service.getCurrentPosition());
		assertEquals(0, ((SeekBar) view(R.id.seekbar)).getProgress());
		assertTrue(service.isPaused());
		context(15, 2);
		assertTrack(2, "Beep");
		assertEquals(0, service.getCurrentPosition(), 100);
		context(17, 2);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	@Test
	public void unplayableTrackShowsItsError() {
		AudioItem item = service.getPlaylist().getItem(3);
		item.source = AudioItem.Source.REMOTE;
		item.url = "http://localhost/gone.mp3";
		// Robolectric's ShadowMediaPlayer throws this IOException when the player is given this
		// URL, so the tap fails and the message becomes the track title.
		ShadowMediaPlayer.addException(DataSource.toDataSource(item.url), new IOException("Cannot open gone.mp3"));
		tap(3);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals("Cannot open gone.mp3", text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void completionFollowsRepeatMode() {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		tap(1);
		// Playing a full Host.TRACK_MILLIS runs the track to completion, so the repeat mode picks
		// what follows: ONE_TRACK stays on 1, ALL_TRACKS wraps from 3 to 0, and OFF moves from 2
		// to 3 and then stops after the last.
		host.play(Host.TRACK_MILLIS);
		assertTrack(1, "Double Slap");

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		tap(3);
		host.play(Host.TRACK_MILLIS);
		assertTrack(0, "Slap");

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		tap(2);
		host.play(Host.TRACK_MILLIS);
		assertTrack(3, "Whoosh");
		host.play(Host.TRACK_MILLIS);
		assertTrue(service.isStopped());
		assertEquals("", text(R.id.track_title));
	}

	// without a wrap the first track starts again; ALL_TRACKS goes to the last
	@Test
	public void previousAtFirstTrack() {
		tap(0);
		host.play(1000);
		click(R.id.prev);
		assertTrack(0, "Slap");
		// A position near 0 shows that prev restarted the track rather than leaving it at 1000 ms.
		assertEquals(0, service.getCurrentPosition(), 100);
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		click(R.id.prev);
		assertTrack(3, "Whoosh");
	}

	private void assertTrack(int index, String title) {
		// The service must be playing, and its playlist index, its title and the on-screen title
		// must all agree.
		assertTrue(service.isPlaying());
		assertEquals(index, service.getPlaylist().getCurrentIndex());
		assertEquals(title, service.getCurrentTitle());
		assertEquals(title, text(R.id.track_title));
	}

	/**
	 * The child index is used as the track index.
	 */
	private void tap(int row) {
		((RecyclerView) view(R.id.recycler)).getChildAt(row).performClick();
		host.settle();
	}

	private void click(int id) {
		view(id).performClick();
		host.settle();
	}

	private void stopMenu() {
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		host.settle();
	}

	private void context(int group, int track) {
		// The item id carries the track index and the group id selects the action.
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
		host.settle();
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
