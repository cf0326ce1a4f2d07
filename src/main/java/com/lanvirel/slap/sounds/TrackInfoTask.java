package com.lanvirel.slap.sounds;

import android.os.AsyncTask;
import android.os.Bundle;

/**
 * Reads a track's title, artist and album off the main thread. The result is a Bundle keyed by
 * MediaStore.EXTRA_MEDIA_TITLE, EXTRA_MEDIA_ARTIST and EXTRA_MEDIA_ALBUM, or null on failure.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Bundle> {
	interface TrackInfoCallback {
		void onTrackInfo(Bundle bundle);

		void onError(AudioItem item);
	}

	private final TrackInfoCallback callback;

	TrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(Bundle bundle) {
		callback.onTrackInfo(bundle);
	}

	/**
	 * Puts the value under the key unless it is null or empty.
	 */
	static void putTag(Bundle bundle, String key, String value) {
		if (value != null && value.length() > 0) {
			bundle.putString(key, value);
		}
	}
}
