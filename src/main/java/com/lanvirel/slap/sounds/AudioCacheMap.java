package com.lanvirel.slap.sounds;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: a map from URI to CacheItem. It travels to AudioCacheSaver and back
 * from AudioCacheLoader as a Parcelable, and is stored on disk through write and read.
 * Methods are synchronized because the activity's sync task and the saver use it off the
 * main thread.
 */
public class AudioCacheMap implements CacheServiceHandle, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private StatusListener statusListener;

	// the item for a URI, made when missing
	private CacheItem obtain(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lanvirel.slap.sounds/cache").getAbsolutePath();
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	@Override
	public synchronized void setItemProgress(String fromUri, int newProgress) {
		obtain(fromUri).progress = newProgress;
	}

	@Override
	public void setItemState(String fromUri, int progress, CacheItem.ItemStatus status) {
		setItemProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.ItemStatus status) {
		StatusListener listener;
		synchronized (this) {
			CacheItem item = obtain(fromUri);
			if (item.status == status) {
				return;
			}
			item.status = status;
			listener = statusListener;
		}
		// called outside the lock
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public synchronized void setFilePath(String fromUri, String toPath) {
		obtain(fromUri).filePath = toPath;
	}

	@Override
	public synchronized void setDownloaded(String fromUri, boolean downloaded) {
		obtain(fromUri).downloaded = downloaded;
	}

	@Override
	public synchronized boolean hasItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		CacheItem item = getItem(fromUri);
		return item.downloaded && item.filePath != null && item.filePath.length() > 0;
	}

	@Override
	public synchronized CacheItem.ItemStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public synchronized String getFilePath(String fromUri) {
		return getItem(fromUri).filePath;
	}

	@Override
	public String getFileName(String fromUri) {
		return new File(getFilePath(fromUri)).getName();
	}

	/**
	 * A file in the cache directory named after the URI's hash and its last path segment, so
	 * different URIs get different files and the extension is kept.
	 */
	@Override
	public String generatePath(String fromUri) {
		String name = AudioItem.getKey(fromUri);
		name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getAbsolutePath();
	}

	// file format: item count, then per item uri, downloaded, status name, progress, file path
	public synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}

	public static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			CacheItem item = map.obtain(in.readUTF());
			item.downloaded = in.readBoolean();
			item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
		}
		return map;
	}

	// Parcelable: the bytes of the file format; the listener is not carried
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dest.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			try {
				return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
