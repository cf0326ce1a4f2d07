package com.lanvirel.slap.sounds;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
class StreamTrackInfoLoader extends TrackInfoTask<String> {
	StreamTrackInfoLoader(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(params[0], new HashMap<String, String>());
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
}
