package com.lanvirel.slap.sounds;

import android.os.Bundle;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's own metadata over HTTP. The station name comes from the icy-name header
 * and goes in EXTRA_MEDIA_ARTIST; the current title comes from the first inline metadata block
 * (StreamTitle='...'), found after icy-metaint bytes of audio, and goes in EXTRA_MEDIA_TITLE.
 */
class RemoteTrackInfoLoader extends TrackInfoTask<String> {
	RemoteTrackInfoLoader(TrackInfoCallback callback) {
		super(callback);
	}

	@Override
	protected Bundle doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}

			Bundle bundle = new Bundle();
			putTag(bundle, MediaStore.EXTRA_MEDIA_ARTIST, connection.getHeaderField("icy-name"));
			String metaInt = connection.getHeaderField("icy-metaint");
			if (metaInt != null) {
				putTag(bundle, MediaStore.EXTRA_MEDIA_TITLE, readStreamTitle(connection.getInputStream(), Integer.parseInt(metaInt.trim())));
			}
			return bundle;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Skips metaInt bytes of audio, then reads one metadata block: a length byte (in units of
	 * 16 bytes) and that many bytes of text, e.g. "StreamTitle='Song';StreamUrl='';".
	 */
	private static String readStreamTitle(InputStream stream, int metaInt) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		in.readFully(new byte[metaInt]);
		byte[] block = new byte[in.readUnsignedByte() * 16];
		in.readFully(block);
		String metadata = new String(block, "UTF-8");
		String key = "StreamTitle='";
		int start = metadata.indexOf(key);
		if (start < 0) {
			return null;
		}
		start += key.length();
		// The title ends at "';", or at the last quote when it is the only field.
		int end = metadata.indexOf("';", start);
		if (end < 0) {
			end = metadata.lastIndexOf('\'');
		}
		return end < start ? null : metadata.substring(start, end);
	}
}
