package com.lanvirel.slap.sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every intervalMillis on the main thread while blinking is set. The owner posts
 * blinkRunnable to start and removes it to stop.
 */
public class BlinkTimer {
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable blinkRunnable;
	boolean blinking;
	long intervalMillis = 500;

	public BlinkTimer(final Runnable task) {
		blinkRunnable = new Runnable() {
			@Override
			public void run() {
				task.run();
				if (blinking) {
					handler.postDelayed(this, intervalMillis);
				}
			}
		};
	}
}
