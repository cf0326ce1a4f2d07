package com.lanvirel.slap.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context at hand. AudioCacheService.onCreate hands it the
 * application Context; until then there is no network.
 */
public class ConnectivityChecker {
	private static Context appContext;

	static void setContext(Context context) {
		appContext = context;
	}

	public static boolean isConnected() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isWifi() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo() {
		if (appContext == null) {
			return null;
		}
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		return (manager != null) ? manager.getActiveNetworkInfo() : null;
	}
}
