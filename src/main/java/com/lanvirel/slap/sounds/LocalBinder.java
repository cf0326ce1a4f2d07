package com.lanvirel.slap.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service in the same process. The reference is weak, so a bound
 * client does not keep a destroyed service alive.
 */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
