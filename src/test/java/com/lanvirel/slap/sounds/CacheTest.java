/*
 * Each test sends cache actions as started intents, lets Host.settle run the services, then checks
 * the service's map, the files in its cache directory and the broadcasts it sent. The server in
 * open counts requests in hits, so a test can prove a download was not repeated; it answers paths
 * containing "page" as HTML and holds "slow" answers half sent until release opens. Screen tests
 * go through the same Host, so svc is the service object the screen is bound to.
 */
package com.lanvirel.slap.sounds;

import static com.lanvirel.slap.sounds.CacheItem.ItemStatus.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The audio cache as AudioCacheService and the screen run it, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * Prefix of the app's actions and extras; actions are built as P, a class name, then
	 * ".action." or ".broadcast." and a name.
	 */
	private static final String P = "com.lanvirel.slap.sounds.";
	private static final String E = P + "extra.";
	/**
	 * The cache file the screen loads when it binds.
	 */
	private static final String SCREEN = "Audio267991_cache.dat";

	private final Host host = new Host();
	private final Application app = host.app;
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * sent opens once a slow answer has written its first half; release lets it finish and is
	 * opened again in close so no server thread is left waiting.
	 */
	private final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private AudioCacheService svc;

	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		// Port 0 takes any free port; url() reads the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
			// Declares 8 bytes, so a download is complete only after both 4-byte writes; a
			// finished file is checked to be 8 bytes long.
			exchange.sendResponseHeaders(200, 8);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[4]);
			if (path.contains("slow")) {
				// holds the rest until the test has cancelled
				out.flush();
				sent.countDown();
				try {
					// Waits at most 10 seconds, so a test that never opens release still ends.
					release.await(10, SECONDS);
				} catch (InterruptedException e) {
					return;
				}
			}
			out.write(new byte[4]);
			exchange.close();
		});
		server.start();
		svc = host.service(AudioCacheService.class);
	}

	@After
	public void close() {
		release.countDown();
		server.stop(0);
	}

	@Test
	public void downloadThenAlreadyCachedThenDelete() {
		String url = url("/a.mp3");
		send("DOWNLOAD", "FROM_URI", url);
		String path = svc.getFilePath(url);
		assertEquals(DOWNLOADED, svc.getStatus(url));
		assertTrue(svc.isCached(url));
		assertEquals(8, new File(path).length());
		assertEquals(path, last("DOWNLOADED").getStringExtra(E + "TO_PATH"));
		send("DOWNLOAD", "FROM_URI", url);
		assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(E + "TO_PATH"));
		// One request for two DOWNLOAD intents: the second was answered from the map without
		// reaching the server.
		assertEquals(1, hits.get());
		send("DELETE", "FROM_URI", url);
		assertEquals(url, last("DELETED").getStringExtra(E + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(svc.isCached(url));
	}

	@Test
	public void htmlAnswerErrsAndOfflineStartsNothing() {
		String page = url("/page.mp3");
		send("DOWNLOAD", "FROM_URI", page);
		assertEquals(ERROR, svc.getStatus(page));
		assertEquals(page, last("ERROR").getStringExtra(E + "FILE"));
		assertTrue(last("ERROR").getStringExtra(E + "ERROR_MESSAGE").contains("text/html"));
		// The HTML body is not kept: the cache directory stays empty.
		assertEquals(0, new File(svc.getCacheDirectory()).list().length);
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// From here the active network reads as disconnected, so the next DOWNLOAD must neither
		// reach the server nor add a map entry.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
			ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		String url = url("/a.mp3");
		send("DOWNLOAD", "FROM_URI", url);
		assertFalse(svc.hasItem(url));
		assertEquals(1, hits.get());
	}

	@Test
	public void mapSurvivesSaveAndLoad() {
		mark("u", "/x/u.mp3");
		send("SAVE_CACHE", "FILENAME", "a.dat");
		assertEquals("a.dat", last("SAVED").getStringExtra(E + "FILENAME"));
		// Changes made after the save, which the load must undo: u unmarked and v added.
		svc.setDownloaded("u", false);
		svc.setFilePath("v", "/x/v.mp3");
		send("LOAD_CACHE", "FILENAME", "a.dat");
		assertEquals("a.dat", svc.loadedFileName);
		assertTrue(svc.isCached("u"));
		assertEquals("/x/u.mp3", svc.getFilePath("u"));
		// The loaded map replaces the one in memory rather than merging with it, so v is gone.
		assertFalse(svc.hasItem("v"));
	}

	@Test
	public void contextMenuDownloadsAndDeletes() throws Exception {
		Audio267991 activity = launch();
		// Launching binds the screen, which loads its own cache file.
		assertEquals(SCREEN, svc.loadedFileName);
		String a = remote(activity, 0, "/a.mp3");
		// Group 12 on track 0 downloads the file with AUTOPLAY false, so playback does not start.
		select(activity, 12, 0);
		assertFalse(last("DOWNLOADED").getBooleanExtra(E + "AUTOPLAY", true));
		assertTrue(host.service(AudioService.class).isStopped());
		String path = svc.getFilePath(a);
		assertTrue(svc.isCached(a) && new File(path).exists());
		// Group 19 on the same track removes both the file and the cached mark.
		select(activity, 19, 0);
		assertFalse(new File(path).exists());
		assertFalse(svc.isCached(a));
	}

	// group 11 plays the track from its downloaded file
	@Test
	public void downloadAndPlayPlaysFile() throws Exception {
		Audio267991 activity = launch();
		remote(activity, 1, "/b.mp3");
		select(activity, 11, 1);
		AudioService audio = host.service(AudioService.class);
		String path = last("DOWNLOADED").getStringExtra(E + "TO_PATH");
		assertTrue(audio.isPlaying());
		assertFalse(audio.isStreaming());
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
		// The private player is read by reflection to check that it plays the downloaded file, not
		// the URL.
		MediaPlayer player = ReflectionHelpers.getField(audio, "player");
		assertEquals(DataSource.toDataSource(path), shadowOf(player).getDataSource());
		assertEquals("t", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
	}

	@Test
	public void contextMenuCancelsRunningDownload() throws Exception {
		Audio267991 activity = launch();
		String url = remote(activity, 0, "/slow.mp3");
		activity.onContextItemSelected(item(12, 0));
		// started by hand: settle would wait for the held download
		FileDownloader downloader = host.service(FileDownloader.class);
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		// Makes sure the first four bytes were sent before the cancel, so the download is really
		// under way.
		assertTrue(sent.await(10, SECONDS));
		// Runs what has been posted to the main thread so far; only then does the status read
		// DOWNLOADING.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DOWNLOADING, svc.getStatus(url));
		// Group 13 on track 0 queues the cancel, which is handed to the same downloader below with
		// start id 2 while the first download is still held.
		activity.onContextItemSelected(item(13, 0));
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Only now may the server finish the answer; settle then waits for the download task to
		// end.
		release.countDown();
		host.settle();
		assertEquals(CANCELLED, svc.getStatus(url));
		// Cancelling leaves no partial file behind.
		assertEquals(0, new File(svc.getCacheDirectory()).list().length);
	}

	@Test
	public void cacheSyncUnmarksItemsWhoseFileIsGone() throws Exception {
		ActivityController<?> controller = host.launch();
		File kept = new File(app.getFilesDir(), "kept.wav");
		assertTrue(kept.createNewFile());
		// gone.wav is never created, so this entry points at a missing file.
		mark("slap.wav", new File(app.getFilesDir(), "gone.wav").getPath());
		mark("double_slap.wav", kept.getPath());
		// back on the screen, with its playlist, the cache binds again
		controller.stop().restart();
		host.settle();
		assertFalse(svc.getItem("slap.wav").downloaded);
		assertTrue(svc.getItem("double_slap.wav").downloaded);
	}

	@Test
	public void pendingSaveOrLoadOfSameFileIsDropped() {
		// Both rounds are queued before settle runs any of them, so each file has a duplicate
		// request pending.
		for (int i = 0; i < 2; i++) {
			start("SAVE_CACHE", "FILENAME", "a.dat");
			start("LOAD_CACHE", "FILENAME", "b.dat");
		}
		host.settle();
		// One broadcast for each file: the duplicate of each was dropped.
		assertEquals(1, count(P + "AudioCacheSaver.broadcast.SAVED"));
		assertEquals(1, count(P + "AudioCacheLoader.broadcast.LOADED"));
		// Once the first save has finished, a new save of the same file runs again.
		send("SAVE_CACHE", "FILENAME", "a.dat");
		assertEquals(2, count(P + "AudioCacheSaver.broadcast.SAVED"));
	}

	@Test
	public void loadWaitsForPendingSave() {
		mark("u", "/x/u.mp3");
		// Called directly with no settle between them, so the save is still pending when the load
		// is asked for.
		svc.saveCache("a.dat");
		svc.loadCache("a.dat");
		// Only the saver has been started; the load of the same file waits for the save's answer.
		assertEquals(List.of(AudioCacheSaver.class.getName()), started());
		host.settle();
		assertEquals("a.dat", svc.loadedFileName);
		assertTrue(svc.isCached("u"));
	}

	@Test
	public void bindSavesOtherFileThenLoadsScreenFile() {
		// Makes other.dat the loaded file, so binding saves the current map to it before loading
		// the screen's file.
		send("LOAD_CACHE", "FILENAME", "other.dat");
		mark("u", "/x/u.mp3");
		Robolectric.buildActivity(Audio267991.class).setup();
		// until SAVED arrives only the save runs
		assertTrue(started().contains(AudioCacheSaver.class.getName()));
		assertFalse(started().contains(AudioCacheLoader.class.getName()));
		host.settle();
		assertEquals(SCREEN, svc.loadedFileName);
		// u lived only in memory; loading the screen's file replaced the map.
		assertFalse(svc.hasItem("u"));
		assertTrue(app.getFileStreamPath("other.dat").exists());
	}

	@Test
	public void repliesForAnotherFileChangeNothing() {
		// Both requests stay pending for a.dat, since nothing settles them.
		svc.saveCache("a.dat");
		svc.loadCache("a.dat");
		AudioCacheMap other = new AudioCacheMap();
		other.setDownloaded("x", true);
		// Hand-made replies naming b.dat, which the cache must ignore while it waits on a.dat.
		app.sendBroadcast(new Intent(P + "AudioCacheSaver.broadcast.SAVED").putExtra(E + "FILENAME", "b.dat"));
		app.sendBroadcast(new Intent(P + "AudioCacheLoader.broadcast.LOADED").putExtra(E + "FILENAME", "b.dat")
			.putExtra(E + "AUDIO_CACHE", other));
		shadowOf(Looper.getMainLooper()).idle();
		// No AudioCache SAVED or LOADED broadcast follows, and the foreign map was not taken.
		assertNull(last("SAVED"));
		assertNull(last("LOADED"));
		assertFalse(svc.hasItem("x"));
		assertEquals("", svc.loadedFileName);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Marks a URL as downloaded to path in the map, without touching disk or network.
	 */
	private void mark(String url, String path) {
		svc.setFilePath(url, path);
		svc.setDownloaded(url, true);
	}

	/**
	 * Only queues the intent; nothing runs until host.settle.
	 */
	private void start(String action, String extra, String value) {
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
			.putExtra(E + extra, value));
	}

	private void send(String action, String extra, String value) {
		start(action, extra, value);
		host.settle();
	}

	private Audio267991 launch() throws Exception {
		return (Audio267991) host.launch().get();
	}

	// puts a remote track at the index of the screen's playlist
	private String remote(Audio267991 activity, int index, String path) {
		// The screen keeps its Playlist in a private field; replacing an item there points that
		// row at the local server.
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.items.set(index, new AudioItem(url(path), "t", "", AudioItem.Source.REMOTE));
		return url(path);
	}

	/**
	 * The id carries the track index and the group id the menu action, which is how
	 * onContextItemSelected receives both.
	 */
	private RoboMenuItem item(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		return item;
	}

	private void select(Audio267991 activity, int group, int track) {
		activity.onContextItemSelected(item(group, track));
		host.settle();
	}

	/**
	 * Class names of the started service intents the shadow application still holds; Host.settle
	 * takes intents off this list as it runs them.
	 */
	private List<String> started() {
		return shadowOf(app).getAllStartedServices().stream()
			.map(i -> i.getComponent().getClassName()).collect(Collectors.toList());
	}

	private List<Intent> broadcasts() {
		return shadowOf(app).getBroadcastIntents();
	}

	private int count(String action) {
		return (int) broadcasts().stream().filter(i -> action.equals(i.getAction())).count();
	}

	// the last AudioCache broadcast of this kind, or null
	private Intent last(String kind) {
		Intent found = null;
		for (Intent i : broadcasts()) {
			// Only the AudioCache broadcast prefix matches, so the saver's and loader's own
			// broadcasts are counted with count instead.
			if ((P + "AudioCache.broadcast." + kind).equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}
}
