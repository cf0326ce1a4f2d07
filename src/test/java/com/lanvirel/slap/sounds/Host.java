package com.lanvirel.slap.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's part of running the app under Robolectric, which starts no service and connects no
 * bind by itself: it builds the real services, connects the app's binds to them, hands each
 * started intent to its service, gives MediaPlayer media info, and runs the loopers and
 * background tasks until they are idle.
 */
final class Host {
	/** Every data source plays for this long. */
	static final int TRACK_MILLIS = 3000;

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final LinkedBlockingQueue<Future<?>> tasks = new LinkedBlockingQueue<>();
	private int startId;

	Host() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		ShadowPausedAsyncTask.overrideExecutor(runnable -> tasks.add(pool.submit(runnable)));
		// the intents the screen binds with
		bind(AudioService.class, "com.lanvirel.slap.sounds.audio.action.START");
		bind(AudioService.class, "com.lanvirel.slap.sounds.audio.action.PLAY");
		bind(AudioCacheService.class, "com.lanvirel.slap.sounds.AudioCache.action.START");
	}

	/** Opens the launcher activity that the manifest names. */
	ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/** Runs started intents, loopers and tasks until nothing is left to do. */
	void settle() {
		for (int round = 0; round < 200; round++) {
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				start(intent);
				busy = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
					shadowOf(looper).idle();
				}
			}
			Future<?> task;
			while ((task = tasks.poll()) != null) {
				busy = true;
				try {
					task.get();
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
				break;
			}
		}
		// an IntentService that stopped itself is gone; the next intent makes a new one
		services.values().removeIf(controller -> {
			Service service = controller.get();
			if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
				controller.destroy();
				return true;
			}
			return false;
		});
	}

	/** Lets playback time pass, then settles. */
	void play(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	private void bind(Class<? extends Service> type, String action) {
		Intent intent = new Intent(action, null, app, type);
		Service service = service(type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
	}

	private void start(Intent intent) {
		Class<? extends Service> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		service(type);
		services.get(type.getName()).withIntent(intent).startCommand(0, ++startId);
	}
}
