package com.lanvirel.slap.sounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. For a LOCAL item the url is the asset file name inside the playlist's
 * audio folder; otherwise it is an http(s) URL.
 */
public class AudioItem implements Parcelable {
	public enum Source {
		LOCAL, REMOTE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/**
		 * "local", "remote" and "stream" as the track types array writes them, ignoring case.
		 * Anything else is LOCAL.
		 */
		public static Source fromTrackType(String type) {
			if ("remote".equalsIgnoreCase(type)) {
				return REMOTE;
			} else if ("stream".equalsIgnoreCase(type)) {
				return LIVE_STREAM;
			}
			return LOCAL;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.LOCAL);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	public boolean isLocal() {
		return source == Source.LOCAL;
	}

	public boolean isRemote() {
		return source != Source.LOCAL;
	}

	public boolean isDownloadable() {
		return source == Source.REMOTE;
	}

	/**
	 * One shared instance, so callers can compare by identity.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * The same item matches, else items whose URLs match ignoring case.
	 */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return false;
		}
		if (a.equals(b)) {
			return true;
		}
		return a.url != null && a.url.equalsIgnoreCase(b.url);
	}

	/**
	 * The url without its query and fragment, e.g. "http://x/a.mp3?s=1#t" gives "http://x/a.mp3".
	 */
	public static String getKey(String url) {
		int end = url.length();
		int query = url.indexOf('?');
		if (query != -1) {
			end = query;
		}
		int fragment = url.indexOf('#');
		if (fragment != -1 && fragment < end) {
			end = fragment;
		}
		return url.substring(0, end);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(source.name());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
