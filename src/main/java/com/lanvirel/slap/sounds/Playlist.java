package com.lanvirel.slap.sounds;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A list of tracks with a current index, and the shuffle and repeat modes that move it. The
 * current index always indexes items; in SHUFFLE mode the next and previous tracks follow the
 * shuffledItems order.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpansionType { AUTOMATIC }

	/**
	 * AUTOMATIC means the player finished a track.
	 */
	public enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * The assets folder that holds the LOCAL tracks.
	 */
	static final String AUDIO_FOLDER = "audio";

	/**
	 * What isExpandable read from the resources, null until it is read.
	 */
	private static volatile Boolean expandable;

	public String id, name, key, ownerClassName, audioFolder;
	public ArrayList<AudioItem> items;
	public ArrayList<AudioItem> shuffledItems;
	public ArrayList<String> trackTitles, trackDescriptions;
	public HashMap<String, String> properties, attributes, settings, extras;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ExpansionType expansionType;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private int currentIndex = -1;

	private Playlist() {
	}

	/**
	 * Rebuilds the playlist that the file loaded.
	 */
	public Playlist(PlaylistFile file, Context context) {
		Playlist loaded = file.playlist;
		id = loaded.id;
		name = loaded.name;
		key = loaded.key;
		ownerClassName = loaded.ownerClassName;
		audioFolder = loaded.audioFolder;
		items = loaded.items;
		trackTitles = loaded.trackTitles;
		trackDescriptions = loaded.trackDescriptions;
		properties = loaded.properties;
		attributes = loaded.attributes;
		settings = loaded.settings;
		extras = loaded.extras;
		shuffleMode = loaded.shuffleMode;
		repeatMode = loaded.repeatMode;
		expansionType = loaded.expansionType;
		currentIndex = loaded.currentIndex;
	}

	public static void resetCache() {
		expandable = null;
	}

	/**
	 * The playlist is expanded by Audio267991_PlaylistManager (and saved as JSON) when the track
	 * arrays hold tracks. The answer is cached until resetCache.
	 */
	public static boolean isExpandable(Context context) {
		Boolean result = expandable;
		if (result == null) {
			result = context.getResources().getStringArray(R.array.Audio267991_track_files).length > 0;
			expandable = result;
		}
		return result;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * A track can be played when its index is valid and it has a url.
	 */
	public boolean isIndexSelectable(int index) {
		if (!isValidIndex(index)) {
			return false;
		}
		AudioItem item = items.get(index);
		return item != null && item.url != null && item.url.length() > 0;
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * An index that is not valid clears the current track (-1).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public void shuffle() {
		shuffledItems = new ArrayList<AudioItem>(items);
		Collections.shuffle(shuffledItems);
	}

	/**
	 * The same logical playlist, so a reloaded copy counts.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && Objects.equals(key, other.key) && Objects.equals(ownerClassName, other.ownerClassName);
	}

	/**
	 * Moves to the next track. From no track it goes to the first. ONE_TRACK stays on the track
	 * when the player finished it. At the end ALL_TRACKS wraps to the start; otherwise this
	 * returns false and stays.
	 */
	public boolean advance(AdvanceType type) {
		if (items.isEmpty()) {
			return false;
		}
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		List<AudioItem> order = playOrder();
		int position = positionIn(order);
		if (position == -1) {
			position = 0;
		} else if (position + 1 < order.size()) {
			position++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			position = 0;
		} else {
			return false;
		}
		currentIndex = order == items ? position : items.indexOf(order.get(position));
		return true;
	}

	/**
	 * Moves to the previous track. At the first track ALL_TRACKS wraps to the last; otherwise this
	 * returns false and stays.
	 */
	public boolean previous() {
		List<AudioItem> order = playOrder();
		int position = positionIn(order);
		if (position > 0) {
			position--;
		} else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			position = order.size() - 1;
		} else {
			return false;
		}
		currentIndex = order == items ? position : items.indexOf(order.get(position));
		return true;
	}

	/**
	 * items, or in SHUFFLE mode shuffledItems, shuffled anew when missing or not holding the
	 * items.
	 */
	private List<AudioItem> playOrder() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return items;
		}
		if (shuffledItems == null || shuffledItems.size() != items.size() || !shuffledItems.containsAll(items)) {
			shuffle();
		}
		return shuffledItems;
	}

	private int positionIn(List<AudioItem> order) {
		if (!isValidIndex(currentIndex)) {
			return -1;
		}
		return order == items ? currentIndex : order.indexOf(items.get(currentIndex));
	}

	/**
	 * Makes a playlist, either with the tracks of the resource arrays or, as expandPlaylist does,
	 * with none (then it only carries the id, key and modes for the manager).
	 */
	public static class Builder {
		public enum TrackSource { RESOURCES }

		public String key;
		public ExpansionType expansionType;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public TrackSource trackSource;

		private final Context context;
		// PlaylistExpander sets these, otherwise the id is the key and the name the screen title.
		private String id;
		private String name;
		private HashMap<String, String> properties = new HashMap<String, String>();
		private HashMap<String, String> attributes = new HashMap<String, String>();
		private HashMap<String, String> settings = new HashMap<String, String>();
		private HashMap<String, String> extras = new HashMap<String, String>();
		private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();
		private final ArrayList<String> trackTitles = new ArrayList<String>();
		private final ArrayList<String> trackDescriptions = new ArrayList<String>();

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * One track per entry of the four arrays: file name (or URL), title, description and
		 * type ("local", "remote" or "stream").
		 */
		public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			addTracks(files, titles, descriptions, types, null);
			return this;
		}

		/**
		 * Stops early when the expander is cancelled.
		 */
		private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, PlaylistExpander expander) {
			for (int ii = 0; ii < files.length && (expander == null || !expander.isCancelled()); ii++) {
				items.add(new AudioItem(files[ii], titles[ii], descriptions[ii], AudioItem.Source.fromTrackType(types[ii])));
				trackTitles.add(titles[ii]);
				trackDescriptions.add(descriptions[ii]);
			}
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : key;
			playlist.name = name;
			if (name == null && context instanceof Activity && ((Activity) context).getTitle() != null) {
				playlist.name = ((Activity) context).getTitle().toString();
			}
			playlist.key = key;
			playlist.ownerClassName = ownerClassName;
			playlist.audioFolder = AUDIO_FOLDER;
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.trackTitles = new ArrayList<String>(trackTitles);
			playlist.trackDescriptions = new ArrayList<String>(trackDescriptions);
			playlist.properties = properties;
			playlist.attributes = attributes;
			playlist.settings = settings;
			playlist.extras = extras;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.expansionType = expansionType;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Expands the resource arrays into a playlist that keeps this expander's id (also its key, as
	 * the Builder makes the id from the key), its name and the four copied fields. cancel may be
	 * called from another thread; the expansion then stops.
	 */
	public static class PlaylistExpander {
		public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistExpander, ExpanderState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistExpander.class, ExpanderState.class, "state");

		public volatile ExpanderState state = ExpanderState.PENDING;
		public HashMap<String, String> properties, attributes, settings, extras;
		private final String id;
		private final String name;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			Builder builder = new Builder(null);
			builder.id = id;
			builder.name = name;
			builder.key = id;
			builder.expansionType = ExpansionType.AUTOMATIC;
			builder.properties = properties;
			builder.attributes = attributes;
			builder.settings = settings;
			builder.extras = extras;
			// A cancelled expander does not start, and a cancel while running stays CANCELLED.
			if (STATE.compareAndSet(this, ExpanderState.PENDING, ExpanderState.RUNNING)) {
				builder.addTracks(files, titles, descriptions, types, this);
				STATE.compareAndSet(this, ExpanderState.RUNNING, ExpanderState.FINISHED);
			}
			return builder;
		}
	}

	/**
	 * A playlist saved as one JSON object with the time it was written. The manager sets the
	 * state while saving; load sets it itself, and a CANCELLED set from another thread stays.
	 */
	public static class PlaylistFile {
		public enum FileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		private static final AtomicReferenceFieldUpdater<PlaylistFile, FileState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, FileState.class, "state");

		public volatile FileState state = FileState.PENDING;
		public long timestampMillis;
		// The playlist to write, or the one load read.
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		public void write(DataOutputStream out) throws IOException {
			timestampMillis = System.currentTimeMillis();
			try {
				out.write(toJson(playlist, timestampMillis).toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		/**
		 * A missing file throws FileNotFoundException. A file that does not parse leaves the
		 * state FAILED and throws an IOException.
		 */
		public void load(Context context, String filename) throws IOException {
			if (!STATE.compareAndSet(this, FileState.PENDING, FileState.RUNNING)) {
				return;
			}
			StringBuilder text = new StringBuilder();
			try {
				Reader reader = new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8);
				try {
					char[] buffer = new char[4096];
					int count;
					while ((count = reader.read(buffer)) != -1) {
						if (isCancelled()) {
							return;
						}
						text.append(buffer, 0, count);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				STATE.compareAndSet(this, FileState.RUNNING, FileState.FAILED);
				throw e;
			}
			try {
				JSONObject json = new JSONObject(text.toString());
				playlist = fromJson(json);
				timestampMillis = json.getLong("timestamp");
				STATE.compareAndSet(this, FileState.RUNNING, FileState.FINISHED);
			} catch (JSONException | IllegalArgumentException e) {
				// IllegalArgumentException: an enum name that is not a constant
				STATE.compareAndSet(this, FileState.RUNNING, FileState.FAILED);
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist, long timestampMillis) throws JSONException {
			JSONObject json = new JSONObject();
			// put drops a null value, and a missing name reads back as null
			json.put("timestamp", timestampMillis);
			json.put("id", playlist.id);
			json.put("name", playlist.name);
			json.put("key", playlist.key);
			json.put("ownerClassName", playlist.ownerClassName);
			json.put("audioFolder", playlist.audioFolder);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("expansionType", playlist.expansionType != null ? playlist.expansionType.name() : null);
			json.put("currentIndex", playlist.currentIndex);
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject itemJson = new JSONObject();
				itemJson.put("url", item.url);
				itemJson.put("title", item.title);
				itemJson.put("description", item.description);
				itemJson.put("artist", item.artist);
				itemJson.put("album", item.album);
				itemJson.put("year", item.year);
				itemJson.put("source", item.source.name());
				items.put(itemJson);
			}
			json.put("items", items);
			json.put("trackTitles", playlist.trackTitles != null ? new JSONArray(playlist.trackTitles) : null);
			json.put("trackDescriptions", playlist.trackDescriptions != null ? new JSONArray(playlist.trackDescriptions) : null);
			json.put("properties", playlist.properties != null ? new JSONObject(playlist.properties) : null);
			json.put("attributes", playlist.attributes != null ? new JSONObject(playlist.attributes) : null);
			json.put("settings", playlist.settings != null ? new JSONObject(playlist.settings) : null);
			json.put("extras", playlist.extras != null ? new JSONObject(playlist.extras) : null);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = getString(json, "id");
			playlist.name = getString(json, "name");
			playlist.key = getString(json, "key");
			playlist.ownerClassName = getString(json, "ownerClassName");
			playlist.audioFolder = getString(json, "audioFolder");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.expansionType = json.isNull("expansionType") ? null : ExpansionType.valueOf(json.getString("expansionType"));
			JSONArray items = json.getJSONArray("items");
			playlist.items = new ArrayList<AudioItem>();
			for (int ii = 0; ii < items.length(); ii++) {
				JSONObject itemJson = items.getJSONObject(ii);
				AudioItem item = new AudioItem(getString(itemJson, "url"), getString(itemJson, "title"),
					getString(itemJson, "description"), AudioItem.Source.valueOf(itemJson.getString("source")));
				item.artist = getString(itemJson, "artist");
				item.album = getString(itemJson, "album");
				item.year = getString(itemJson, "year");
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			playlist.trackTitles = getStrings(json, "trackTitles");
			playlist.trackDescriptions = getStrings(json, "trackDescriptions");
			playlist.properties = getMap(json, "properties");
			playlist.attributes = getMap(json, "attributes");
			playlist.settings = getMap(json, "settings");
			playlist.extras = getMap(json, "extras");
			return playlist;
		}

		private static String getString(JSONObject json, String name) throws JSONException {
			return json.isNull(name) ? null : json.getString(name);
		}

		private static ArrayList<String> getStrings(JSONObject json, String name) throws JSONException {
			if (json.isNull(name)) {
				return null;
			}
			JSONArray array = json.getJSONArray(name);
			ArrayList<String> strings = new ArrayList<String>();
			for (int ii = 0; ii < array.length(); ii++) {
				strings.add(array.isNull(ii) ? null : array.getString(ii));
			}
			return strings;
		}

		private static HashMap<String, String> getMap(JSONObject json, String name) throws JSONException {
			if (json.isNull(name)) {
				return null;
			}
			JSONObject object = json.getJSONObject(name);
			HashMap<String, String> map = new HashMap<String, String>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String mapKey = keys.next();
				map.put(mapKey, getString(object, mapKey));
			}
			return map;
		}
	}
}
