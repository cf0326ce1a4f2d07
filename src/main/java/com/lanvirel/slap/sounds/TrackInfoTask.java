package com.lanvirel.slap.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.HashMap;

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
	 * Reads the tags of an asset, or of a URL when afd is null, with the platform's
	 * MediaMetadataRetriever; null when the source cannot be read.
	 */
	static Bundle readTags(AssetFileDescriptor afd, String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (afd != null) {
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} else {
				retriever.setDataSource(url, new HashMap<String, String>());
			}
			Bundle bundle = new Bundle();
			putTag(bundle, MediaStore.EXTRA_MEDIA_TITLE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			putTag(bundle, MediaStore.EXTRA_MEDIA_ARTIST, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			putTag(bundle, MediaStore.EXTRA_MEDIA_ALBUM, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			return bundle;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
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
