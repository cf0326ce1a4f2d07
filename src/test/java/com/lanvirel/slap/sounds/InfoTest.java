/*
 * Launches the screen for each test and drives its context menu, checking the dialogs, toasts,
 * started activities and broadcasts that follow. As the assertions show, group 6 asks for a
 * track's info and groups 1, 2 and 3 set a track as ringtone, notification and alarm sound. The
 * local server answers /live with a SHOUTcast-style stream carrying an icy-name header and one
 * metadata block, and every other path with 404; hits counts its requests. Permission and settings
 * answers are scripted through Robolectric's shadows around each step.
 */
package com.lanvirel.slap.sounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.media.MediaMetadataRetriever.*;
import static android.media.RingtoneManager.*;
import static android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
import static com.lanvirel.slap.sounds.AudioItem.Source.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Track info and setting a track as a sound, from the screen's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	private final Host host = new Host();
	private final Application app = host.app;
	private final AtomicInteger hits = new AtomicInteger();
	private HttpServer server;
	/**
	 * How many RINGTONE_SET broadcasts assertSound expects so far; each call raises it by one.
	 */
	private long sets;
	private ActivityController<?> controller;
	private Audio267991 activity;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			boolean live = exchange.getRequestURI().getPath().equals("/live");
			// 4 bytes of audio, then a metadata block of 2 * 16 bytes
			byte[] body = new byte[37], meta = "StreamTitle='Song';".getBytes();
			// Metadata length byte: 2 blocks of 16, so the 19-byte title sits in 32 bytes padded
			// with zeros, giving 4 + 1 + 32 = 37.
			body[4] = 2;
			System.arraycopy(meta, 0, body, 5, meta.length);
			exchange.getResponseHeaders().set("icy-name", "Radio");
			// Tells the reader that the metadata block follows the first 4 audio bytes.
			exchange.getResponseHeaders().set("icy-metaint", "4");
			// Every path but /live answers 404 with the same body.
			exchange.sendResponseHeaders(live ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		controller = host.launch();
		activity = (Audio267991) controller.get();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void localTrackInfo() throws Exception {
		// Keys the asset's data source by its offset, so the tags added below match the source
		// opened for the same asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd("audio/slap.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		afd.close();
		// Only artist and album are given as tags; the title and description checked below come
		// from elsewhere.
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Hits");
		activity.onContextItemSelected(item(6, 0));
		Dialog progress = ShadowDialog.getLatestDialog();
		// A progress dialog shows while the tags are read in the background task.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		host.settle();
		// The progress dialog, managed as id 3, is gone once the result has arrived.
		assertNull(shadowOf(activity).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Slap", text(info, R.id.title_text));
		assertEquals("A single sharp slap: a short burst of noise.", text(info, R.id.description_text));
		assertEquals("Ann", text(info, R.id.artist_text));
		assertEquals("Hits", text(info, R.id.album_text));
	}

	// rotated while it loads: the restored progress dialog loads again before the playlist is back
	@Test
	public void localTrackInfoAcrossRotation() {
		activity.onContextItemSelected(item(6, 0));
		// Recreated before any settle, so the loading result has not been delivered yet.
		activity = (Audio267991) controller.recreate().get();
		assertNull(ReflectionHelpers.getField(activity, "playlist"));
		// the system restores the managed dialog; Robolectric keeps its own, so it is shown here
		activity.showDialog(3);
		// Settling rebuilds the playlist and finishes the reload; the dialog still ends with the
		// local track's title.
		host.settle();
		assertEquals("Slap", text(ShadowDialog.getLatestDialog(), R.id.title_text));
	}

	@Test
	public void remoteFileAndLiveStreamInfo() {
		String file = put(0, "/a.mp3", REMOTE);
		// Tags are added for the exact source the stream loader opens: the URL with an empty
		// header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file, new HashMap<>()), METADATA_KEY_ARTIST, "Bob");
		Dialog info = info(0);
		assertEquals("t", text(info, R.id.title_text));
		assertEquals("Bob", text(info, R.id.artist_text));
		// Track 1 becomes a live stream on /live, whose info comes from the server's headers and
		// metadata block instead of tags.
		put(1, "/live", LIVE_STREAM);
		info(1);
		// Robolectric prepares a managed dialog only when it makes it: read what it would show
		assertEquals("Song", activity.trackInfoTitle);
		assertEquals("Radio", activity.trackInfoArtist);
	}

	@Test
	public void failedInfoToastsAndBadStreamIsSkipped() {
		// A local path with no asset behind it: reading fails and a toast appears instead of a
		// dialog.
		put(0, "missing.wav", LOCAL);
		info(0);
		assertToast(R.string.error_getting_track_info);
		// /gone answers 404, which gives the second toast.
		put(1, "/gone", LIVE_STREAM);
		info(1);
		assertEquals(2, ShadowToast.shownToastCount());
		// Asking again sends no request, as hits stays at 1, and the dialog shows the item's own
		// title.
		Dialog info = info(1);
		assertEquals("t", text(info, R.id.title_text));
		assertEquals(1, hits.get());
	}

	@Test
	public void setsRingtoneNotificationAndAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState("mounted");
		// WRITE_SETTINGS is refused at first, so setting a ringtone begins by asking to open the
		// system settings screen.
		writeSettings(MODE_ERRORED);
		ShadowActivity screen = shadowOf(activity);
		activity.onContextItemSelected(item(1, 0));
		click(confirm(R.string.write_settings_permission_request), BUTTON_POSITIVE);
		ShadowActivity.IntentForResult settings = screen.getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
		// The settings screen is opened for result with request code 50, the code settingsGranted
		// also answers.
		assertEquals(50, settings.requestCode);
		writeSettings(MODE_ALLOWED);
		// Back from settings with the right now granted, the pending ringtone goes on to the
		// storage permission request with code 1.
		screen.receiveResult(settings.intent, -1, null);
		grantStorage(1);
		assertSound(TYPE_RINGTONE, "slap");
		// storage taken back: the rationale first
		shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		// Group 2 on track 1; with the rationale flag set, a dialog explains first, then the
		// permission request uses code 2.
		activity.onContextItemSelected(item(2, 1));
		click(confirm(R.string.file_save_permission_request), BUTTON_POSITIVE);
		grantStorage(2);
		assertSound(TYPE_NOTIFICATION, "double_slap");
		// both held: at once
		activity.onContextItemSelected(item(3, 2));
		assertSound(TYPE_ALARM, "beep");
	}

	@Test
	public void setSoundRefusals() {
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Storage is not marked mounted yet in this test, so the notification sound is refused
		// with a toast naming it.
		select(2, 0);
		assertToast(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound));
		ShadowEnvironment.setExternalStorageState("mounted");
		put(1, "/live", LIVE_STREAM);
		// A live stream cannot be set as a sound.
		select(3, 1);
		assertToast(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound));
		// With no phone radio, a ringtone is refused.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(1, 0);
		assertToast(R.string.unable_to_set_ringtone_on_wifi);
		// None of the refusals started a service.
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void decliningClearsPendingRequest() {
		ShadowEnvironment.setExternalStorageState("mounted");
		// settings refused in the dialog, then on the settings screen
		writeSettings(MODE_ERRORED);
		activity.onContextItemSelected(item(2, 0));
		// Declined in the dialog; settingsGranted then checks nothing was left pending.
		click(confirm(R.string.write_settings_permission_request), BUTTON_NEGATIVE);
		settingsGranted();
		writeSettings(MODE_ERRORED);
		activity.onContextItemSelected(item(2, 0));
		click(confirm(R.string.write_settings_permission_request), BUTTON_POSITIVE);
		// The settings screen returns result code 0, a refusal.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
		settingsGranted();
		// the storage rationale cancelled
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
		activity.onContextItemSelected(item(3, 0));
		Dialog rationale = confirm(R.string.file_save_permission_request);
		// Cancelling the rationale dialog also drops the pending request.
		rationale.cancel();
		host.settle();
		settingsGranted();
		// No new dialog appeared after the late grant.
		assertSame(rationale, ShadowDialog.getLatestDialog());
	}

	// a late settings grant: nothing pending goes on
	private void settingsGranted() {
		writeSettings(MODE_ALLOWED);
		// Answers request code 50 as granted, after which no storage permission may be requested.
		activity.onActivityResult(50, -1, null);
		assertNull(shadowOf(activity).getLastRequestedPermission());
	}

	private String put(int index, String path, AudioItem.Source source) {
		// Local items keep the path as given; the others get the server's address.
		String url = source == LOCAL ? path : "http://127.0.0.1:" + server.getAddress().getPort() + path;
		Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
		playlist.items.set(index, new AudioItem(url, "t", "", source));
		return url;
	}

	private RoboMenuItem item(int group, int track) {
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		return item;
	}

	private void select(int group, int track) {
		activity.onContextItemSelected(item(group, track));
		host.settle();
	}

	// asks for a track's info; the latest dialog once done
	private Dialog info(int track) {
		select(6, track);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Checks that the latest dialog is showing with the given message, then returns it so a button
	 * can be pressed.
	 */
	private Dialog confirm(int message) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(message), text(dialog, android.R.id.message));
		return dialog;
	}

	private void click(Dialog dialog, int which) {
		((AlertDialog) dialog).getButton(which).performClick();
		host.settle();
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
			.setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
		// Checks that the shadow's mode is what Settings.System.canWrite reports.
		assertEquals(mode == MODE_ALLOWED, Settings.System.canWrite(app));
	}

	// the system's permission screen answers: granted
	private void grantStorage(int requestCode) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, request.requestCode);
		shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
		// Extras of a permission request result; result 0 is PackageManager.PERMISSION_GRANTED.
		String names = "android.content.pm.extra.REQUEST_PERMISSIONS_";
		shadowOf(activity).receiveResult(request.intent, -1, new Intent().putExtra(names + "NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
			.putExtra(names + "RESULTS", new int[]{0}));
	}

	// runs the service: the default of the type is a new MediaStore entry holding the asset
	private void assertSound(int type, String file) throws Exception {
		host.settle();
		Uri uri = getActualDefaultRingtoneUri(app, type);
		// The new default points into the external audio MediaStore.
		assertTrue(uri.toString().startsWith(EXTERNAL_CONTENT_URI + "/"));
		// The stored entry holds the asset's bytes unchanged.
		assertArrayEquals(read(app.getAssets().open("audio/" + file + ".wav")), read(app.getContentResolver().openInputStream(uri)));
		// Exactly one more RINGTONE_SET broadcast than at the previous call.
		assertEquals(++sets, shadowOf(app).getBroadcastIntents().stream()
			.filter(i -> "com.lanvirel.slap.sounds.SetRingtoneService.RINGTONE_SET".equals(i.getAction())).count());
	}

	private static byte[] read(InputStream in) throws IOException {
		// The stream is closed once read, including when reading fails.
		try (in) {
			return in.readAllBytes();
		}
	}

	private void assertToast(int id, Object... args) {
		assertEquals(app.getString(id, args), ShadowToast.getTextOfLatestToast());
	}
}
