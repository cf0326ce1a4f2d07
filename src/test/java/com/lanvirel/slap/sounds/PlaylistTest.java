/*
 * Tests the playlist manager service and the Playlist model. Most tests start the manager with
 * LOAD, SAVE, EXPAND or CANCEL intents and then check the stored status and the last broadcast.
 * Saved files are written here through PlaylistFile so their timestamp can be set, which decides
 * FRESH or STALE. Other tests launch the real screen for the first-start sequence, the refresh
 * menu and prev/next selection, or step Playlist's advance and previous through the repeat and
 * shuffle modes. The manager's playlist is set through a static method, so each test clears it
 * first.
 */
package com.lanvirel.slap.sounds;

import static com.lanvirel.slap.sounds.Playlist.AdvanceType.AUTOMATIC;
import static com.lanvirel.slap.sounds.Playlist.AdvanceType.MANUAL;
import static com.lanvirel.slap.sounds.PlaylistManagerStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	/**
	 * Prefix of the manager's names: intents append "action." plus the action, broadcasts
	 * "broadcast." plus the event.
	 */
	private static final String P = "com.lanvirel.slap.sounds.Audio267991.PlaylistManager.";
	/**
	 * Prefix of the extra keys FILENAME, MAX_AGE_MILLISECS and STATUS.
	 */
	private static final String X = "com.lanvirel.slap.sounds.PlaylistManager.extra.";
	private static final String NAME = "Audio267991_playlist.json";

	private final Host host = new Host();
	private final Application app = host.app;

	@Before
	public void clearManager() {
		// Without this reset a playlist left by an earlier test would still be the manager's.
		Audio267991_PlaylistManager.setPlaylist(null);
	}

	@Test
	public void opensExpandedThenLoadsSavedList() throws Exception {
		ActivityController<?> controller = host.launch();
		assertEquals(titles(), rows((Audio267991) controller.get()));
		// The first start finds no saved file, so it reports NOT_LOADED, expands the list and
		// writes the file.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
		assertTrue(file().exists());

		controller.pause().stop().destroy();
		host.settle();
		// Cleared so sent() sees only the broadcasts of the second launch.
		shadowOf(app).clearBroadcastIntents();
		// LOADED is sent only for a FRESH file
		assertEquals(titles(), rows((Audio267991) host.launch().get()));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), sent());
	}

	@Test
	public void managerSavesAndLoadsByAge() throws Exception {
		Playlist playlist = list(3);
		Audio267991_PlaylistManager.setPlaylist(playlist);
		run("SAVE");
		check(SAVED, "PLAYLIST_SAVED");
		run("LOAD");
		check(FRESH, "PLAYLIST_LOADED");
		// LOAD replaces the manager's playlist with a new object that has the same content as the
		// saved one.
		assertNotSame(playlist, Audio267991_PlaylistManager.getPlaylist());
		assertTrue(playlist.isSameAs(Audio267991_PlaylistManager.getPlaylist()));

		// 90,000,000 ms is 25 hours, old enough that a LOAD without MAX_AGE_MILLISECS reports
		// STALE; deleting the file then gives NOT_FOUND.
		save(playlist, System.currentTimeMillis() - 90000000L);
		run("LOAD");
		check(STALE, "PLAYLIST_NOT_LOADED");
		assertTrue(file().delete());
		run("LOAD");
		check(NOT_FOUND, "PLAYLIST_NOT_LOADED");
	}

	@Test
	public void cancelEndsLoadAndExpansion() {
		// Both intents are started before a single settle, so CANCEL is queued ahead of LOAD and
		// the load ends as CANCELLED_LOADING with an ERROR broadcast.
		run("CANCEL", "LOAD");
		check(CANCELLED_LOADING, "ERROR");
		shadowOf(app).clearBroadcastIntents();
		Playlist seed = list(2);
		Audio267991_PlaylistManager.setPlaylist(seed);
		run("CANCEL", "EXPAND");
		check(CANCELLED_EXPANDING, "ERROR");
		assertEquals(Arrays.asList("ERROR"), sent());
		// A cancelled expansion sends only ERROR and leaves the seed playlist in place.
		assertSame(seed, Audio267991_PlaylistManager.getPlaylist());
	}

	@Test
	public void refreshReExpandsAndStopsSpinner() throws Exception {
		Audio267991 activity = (Audio267991) host.launch().get();
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		shadowOf(app).clearBroadcastIntents();
		assertTrue(activity.onOptionsItemSelected(refresh));
		// The refresh item's action view stays expanded while the work runs and collapses once the
		// expansion and save are done.
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
		assertEquals(titles(), rows(activity));
	}

	@Test
	public void prevNextMoveSelectionWhenServicePlaysAnotherList() throws Exception {
		Audio267991 activity = (Audio267991) host.launch().get();
		AudioService service = host.service(AudioService.class);
		View next = activity.findViewById(R.id.next);
		// The service now plays a two-item list that is not the screen's, so next only moves the
		// screen's selection, which ends on row 1 after two clicks.
		service.setPlaylist(list(2));
		next.performClick();
		next.performClick();
		host.settle();
		assertEquals(1, selected(activity));

		// With no service playlist, prev still moves the selection back to row 0 and no track
		// starts.
		service.setPlaylist(null);
		activity.findViewById(R.id.prev).performClick();
		host.settle();
		assertEquals(0, selected(activity));
		assertFalse(service.hasTrack());
	}

	@Test
	public void advanceAndPreviousFollowRepeatAndShuffle() {
		Playlist p = list(3);
		moved(p, true, p.advance(MANUAL), 0);
		p.setCurrentIndex(2);
		moved(p, false, p.advance(MANUAL), 2);
		// The chain short-circuits: previous goes 2 to 1 and 1 to 0, then fails at 0, so the
		// result is false and the index stays 0.
		moved(p, false, p.previous() && p.previous() && p.previous(), 0);
		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK holds the track only on an automatic advance; a manual advance at the last
		// track fails as it does with OFF.
		moved(p, true, p.advance(AUTOMATIC), 2);
		moved(p, false, p.advance(MANUAL), 2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: an automatic advance goes from 2 to 0 and previous goes from
		// 0 back to 2.
		moved(p, true, p.advance(AUTOMATIC), 0);
		moved(p, true, p.previous(), 2);

		p.repeatMode = Playlist.RepeatMode.OFF;
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The shuffled order is items 2, 0, 1 and getCurrentIndex reports positions in items, so
		// advances from -1 read 2, 0, 1, then fail at the end, and previous steps back to 0.
		p.shuffledItems = new ArrayList<>(Arrays.asList(p.getItem(2), p.getItem(0), p.getItem(1)));
		p.setCurrentIndex(-1);
		moved(p, true, p.advance(MANUAL), 2);
		moved(p, true, p.advance(MANUAL), 0);
		moved(p, true, p.advance(MANUAL), 1);
		moved(p, false, p.advance(MANUAL), 1);
		moved(p, true, p.previous(), 0);
	}

	@Test
	public void fileRoundTripAgeAndCorruptFile() throws Exception {
		Playlist playlist = list(3);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(1);
		// A timestamp of 0 keeps the one PlaylistFile wrote.
		save(playlist, 0);
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(app, NAME);
		Playlist loaded = new Playlist(file, app);
		assertTrue(loaded.isSameAs(playlist));
		assertEquals(urls(playlist), urls(loaded));
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

		// a max age of 0 takes any age; a timestamp ahead of now is stale
		save(playlist, 1);
		app.startService(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L));
		host.settle();
		check(FRESH, "PLAYLIST_LOADED");
		// 3,600,000 ms puts the saved timestamp one hour after now.
		save(playlist, System.currentTimeMillis() + 3600000L);
		run("LOAD");
		check(STALE, "PLAYLIST_NOT_LOADED");

		Audio267991_PlaylistManager.setPlaylist(null);
		// This truncated JSON cannot be parsed, so LOAD reports ERROR_LOADING and the manager ends
		// inactive with no playlist.
		Files.write(file().toPath(), "{\"items\": [".getBytes("UTF-8"));
		run("LOAD");
		check(ERROR_LOADING, "PLAYLIST_NOT_LOADED");
		assertFalse(Audio267991_PlaylistManager.isActive(app));
		assertNull(Audio267991_PlaylistManager.getPlaylist());
	}

	private static void moved(Playlist p, boolean expected, boolean result, int index) {
		assertEquals(expected, result);
		assertEquals(index, p.getCurrentIndex());
	}

	private Playlist list(int size) {
		// One name array fills the first three track arrays and every type is "local"; for size 3
		// the names are t0.wav, t1.wav and t2.wav.
		String[] files = new String[size], types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".wav";
			types[i] = "local";
		}
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.key = "test";
		return builder.setTracks(files, files, files, types).build();
	}

	private static List<String> urls(Playlist playlist) {
		List<String> urls = new ArrayList<>();
		for (int i = 0; i < playlist.size(); i++) {
			urls.add(playlist.getItem(i).url);
		}
		return urls;
	}

	private File file() {
		return new File(app.getFilesDir(), NAME);
	}

	/** Writes the playlist as PlaylistFile does, with the given timestamp unless it is 0. */
	private void save(Playlist playlist, long timestamp) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PlaylistFile writes its JSON to the stream, which is read back as UTF-8 so the timestamp
		// field can be replaced.
		new Playlist.PlaylistFile(playlist).write(new DataOutputStream(out));
		String json = out.toString("UTF-8");
		if (timestamp != 0) {
			json = new JSONObject(json).put("timestamp", timestamp).toString();
		}
		Files.write(file().toPath(), json.getBytes("UTF-8"));
	}

	private Intent intent(String action) {
		// The explicit component routes the intent to Audio267991_PlaylistManager, and the
		// FILENAME extra names the same file that file() reads.
		return new Intent(P + "action." + action, null, app, Audio267991_PlaylistManager.class).putExtra(X + "FILENAME", NAME);
	}

	private void run(String... actions) {
		// Every intent is started before one settle, so they queue in order and all run before the
		// asserts.
		for (String action : actions) {
			app.startService(intent(action));
		}
		host.settle();
	}

	private Intent last() {
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast; this throws if nothing has been broadcast yet.
		return all.get(all.size() - 1);
	}

	private void check(PlaylistManagerStatus status, String broadcast) {
		assertEquals(status, Audio267991_PlaylistManager.getStoredStatus(app));
		assertEquals(P + "broadcast." + broadcast, last().getAction());
		// Only some broadcasts carry STATUS, so the extra is compared only when it is present.
		if (last().hasExtra(X + "STATUS")) {
			assertEquals(status.name(), last().getStringExtra(X + "STATUS"));
		}
	}

	private List<String> sent() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith(P)) {
				// Skipping P and the 10 characters of "broadcast." leaves the event name, such as
				// PLAYLIST_SAVED.
				actions.add(intent.getAction().substring(P.length() + 10));
			}
		}
		return actions;
	}

	private List<String> titles() {
		return Arrays.asList(app.getResources().getStringArray(R.array.Audio267991_track_titles));
	}

	private static int selected(Audio267991 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		for (int i = 0; i < list.getChildCount(); i++) {
			// The activated row is the selected one; -1 means no row is.
			if (list.getChildAt(i).isActivated()) {
				return i;
			}
		}
		return -1;
	}

	private static List<String> rows(Audio267991 activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row is a TextView showing its track title.
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}
}
