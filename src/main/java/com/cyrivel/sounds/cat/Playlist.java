/*
 * Holds a list of sounds with a selected index, a position and the play modes, and offers three
 * ways to get one. Builder makes a playlist from parallel resource arrays. Expander refills an
 * existing playlist's tracks and keeps its selection. FileStore saves a playlist as JSON in
 * private files and loads it back. The Playlist(FileStore, Context) constructor copies a loaded
 * store's fields, so FileStore.load must have finished successfully first. The selection is an
 * index into items, with -1 for none; selectNext and selectPrevious wrap around the ends.
 */
package com.cyrivel.sounds.cat;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** The list of sounds that a screen shows and the audio service plays, with its selection and modes. */
public class Playlist {
	/** The assets folder of the sounds (src/main/assets/sounds). */
	static final String FOLDER = "sounds";

	public String id, name, title, url, folder, ownerClassName;
	public int origin;
	/**
	 * Built and loaded playlists always have a non-null list here.
	 */
	public List<AudioItem> items = new ArrayList<>();
	public ShuffleMode shuffleMode;
	public SortOrder sortOrder;
	public RepeatMode repeatMode;
	public boolean shuffle;
	/** The selected index, -1 for none. */
	public int currentTrack = -1;
	/** Ms into the selected track. */
	public int position;

	public enum SortOrder { MANUAL }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the selection moves on: the user asked, or the selected track played to its end. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	private Playlist() {
	}

	/** The playlist that a store loaded. */
	public Playlist(FileStore store, Context context) {
		// Precondition: the store's load succeeded; otherwise store.playlist is null and this line
		// throws.
		Playlist loaded = store.playlist;
		id = loaded.id;
		name = loaded.name;
		title = loaded.title;
		url = loaded.url;
		folder = loaded.folder;
		ownerClassName = loaded.ownerClassName;
		origin = loaded.origin;
		// The list is shared with the store, not copied.
		items = loaded.items;
		shuffleMode = loaded.shuffleMode;
		sortOrder = loaded.sortOrder;
		repeatMode = loaded.repeatMode;
		shuffle = loaded.shuffle;
		currentTrack = loaded.currentTrack;
		position = loaded.position;
	}

	public int size() {
		return items.size();
	}

	/** The item at index i, null out of range. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public String getSource(int i) {
		AudioItem item = getItem(i);
		return item != null ? item.source : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < size();
	}

	public int getSelectedIndex() {
		return currentTrack;
	}

	/** Selects index i (-1 for none); another track than the selected one starts at position 0. */
	public void setSelectedIndex(int i) {
		// Reselecting the current index keeps the position, so a paused track resumes where it
		// was.
		if (i != currentTrack) {
			currentTrack = i;
			position = 0;
		}
	}

	public AudioItem getSelectedItem() {
		return getItem(currentTrack);
	}

	public boolean isSelected(int i) {
		// The i >= 0 test stops -1 from matching when nothing is selected.
		return i >= 0 && i == currentTrack;
	}

	/** Selects the previous track, the last one before the first; false when there is none. */
	public boolean selectPrevious() {
		if (size() == 0) {
			return false;
		}
		// From index 0 or from none it wraps to the last: with 5 items both 0 and -1 become 4.
		setSelectedIndex(currentTrack > 0 ? currentTrack - 1 : size() - 1);
		return true;
	}

	/**
	 * Selects the track to play next and says whether there is one. A user's next moves on and
	 * wraps from the last to the first; at a track's end ONE_TRACK keeps it, ALL_TRACKS moves on
	 * and wraps, and OFF gives none.
	 */
	public boolean selectNext(AdvanceReason reason) {
		if (size() == 0) {
			return false;
		}
		// At a track's end with OFF, ONE_TRACK or a null mode, the selection never moves; only
		// ONE_TRACK with a valid selection answers true.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS) {
			return repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentTrack);
		}
		// With 3 items, index 2 wraps to 0, and none (-1) becomes 0.
		setSelectedIndex(currentTrack + 1 < size() ? currentTrack + 1 : 0);
		return true;
	}

	/** Whether other is the same playlist (id and owner), whatever its items. */
	public boolean isSameAs(Playlist other) {
		// Items are not compared, so an expanded copy of a playlist still counts as the same
		// playlist.
		return other != null && ObjectUtils.equal(id, other.id)
				&& ObjectUtils.equal(ownerClassName, other.ownerClassName);
	}

	/** Whether the screen's playlist goes through its playlist manager (bool resource playlist_expandable). */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public static void checkInitialized() {
		// Playlist keeps no static state, so there is nothing to prepare.
	}

	/**
	 * The four arrays are parallel, with files[i] going with titles[i] and so on; a shorter
	 * titles, descriptions or types array throws ArrayIndexOutOfBoundsException.
	 */
	private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		List<AudioItem> tracks = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
		}
		return tracks;
	}

	/** Builds a playlist of the assets named by parallel resource arrays, or an empty one. */
	public static class Builder {
		/** Where the tracks come from. */
		public enum Source { RESOURCES }

		public String id;
		public Source source;
		public SortOrder sortOrder;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		private List<AudioItem> tracks = new ArrayList<>();

		public Builder(Context context) {
		}

		/** The tracks: file names in the assets folder, with titles, descriptions and track types. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Replaces any earlier tracks rather than adding to them.
			tracks = Playlist.tracks(files, titles, descriptions, types);
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = FOLDER;
			playlist.ownerClassName = ownerClassName;
			playlist.sortOrder = sortOrder;
			playlist.shuffleMode = shuffleMode;
			// The flag follows the mode, and a null shuffleMode gives false; the title stays null
			// and the selection stays -1.
			playlist.shuffle = shuffleMode == ShuffleMode.SHUFFLE;
			playlist.repeatMode = repeatMode;
			// The list is copied, so later setTracks calls don't change a playlist that was
			// already built.
			playlist.items = new ArrayList<>(tracks);
			return playlist;
		}
	}

	/** Fills a playlist's tracks from the resource arrays, keeping its id, title, selection and modes. */
	public static class Expander {
		public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

		public int currentTrack = -1;
		public RepeatMode repeatMode;
		public boolean shuffle;
		public int position;
		public String ownerClassName;
		/**
		 * Volatile so that a cancel made on one thread is seen by a thread that is adding tracks
		 * or building.
		 */
		public volatile State state = State.PENDING;
		private final String id, title;
		private final List<AudioItem> tracks = new ArrayList<>();

		public Expander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// After cancel, adds are ignored and the state stays CANCELLED.
			if (!isCancelled()) {
				state = State.RUNNING;
				// Tracks build up across calls, in call order.
				tracks.addAll(Playlist.tracks(files, titles, descriptions, types));
			}
			return this;
		}

		/** The filled playlist, under the same id; a selection out of its range becomes none. */
		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.folder = FOLDER;
			playlist.ownerClassName = ownerClassName;
			playlist.items = new ArrayList<>(tracks);
			playlist.sortOrder = SortOrder.MANUAL;
			playlist.shuffle = shuffle;
			// The mode is derived from the shuffle flag here, the reverse of Builder, which
			// derives the flag from the mode.
			playlist.shuffleMode = shuffle ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
			playlist.repeatMode = repeatMode;
			// The selection is checked against the new item count: currentTrack 4 with 3 tracks
			// leaves the selection at -1 and the position at 0.
			if (playlist.isValidIndex(currentTrack)) {
				playlist.currentTrack = currentTrack;
				playlist.position = position;
			}
			// A cancelled expander still returns a playlist but keeps the CANCELLED state, so
			// callers must check isCancelled themselves.
			if (!isCancelled()) {
				state = State.FINISHED;
			}
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}
	}

	/** Saves a playlist as JSON in the app's private files, and loads it back. */
	public static class FileStore {
		public enum State { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		public volatile State state = State.PENDING;
		/** When the stored playlist was saved (System.currentTimeMillis()). */
		public long savedAtMillis;
		/**
		 * Set by the saving constructor or by a load that parsed successfully.
		 */
		private Playlist playlist;

		/** A store to load a playlist with. */
		public FileStore() {
		}

		/** A store to save the playlist with. */
		public FileStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the playlist that save wrote to the private file name.
		 * @throws java.io.FileNotFoundException when there is no such file; bad content sets state FAILED
		 */
		public void load(Context context, String name) throws IOException {
			// A store cancelled beforehand reads nothing and keeps CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			// Failure is assumed, so every exit except a full parse leaves FAILED.
			State end = State.FAILED;
			try {
				// A missing file makes openFileInput throw an IOException that the catch does not
				// take, so the finally sets FAILED and the exception propagates.
				JSONObject json = new JSONObject(read(context.openFileInput(name)));
				playlist = fromJson(json);
				// This is read after fromJson, so a missing savedAtMillis fails the load even
				// though playlist has already been replaced.
				savedAtMillis = json.getLong("savedAtMillis");
				end = State.FINISHED;
			} catch (JSONException | IllegalArgumentException e) {
				// Bad content: end stays FAILED.
			} finally {
				// A cancel made during the load wins over the outcome.
				if (!isCancelled()) {
					state = end;
				}
			}
		}

		/** Writes every field and item of the playlist to the private file name, with savedAtMillis. */
		public void save(Context context, String name) throws IOException {
			state = State.RUNNING;
			savedAtMillis = System.currentTimeMillis();
			byte[] bytes;
			try {
				// The whole JSON is built in memory first, so a JSON error leaves the existing
				// file untouched.
				bytes = toJson(playlist).put("savedAtMillis", savedAtMillis).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
			// MODE_PRIVATE replaces any earlier file of the same name.
			OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			// Reached only when the write succeeds; an IOException from opening or writing
			// propagates with the state still RUNNING.
			state = State.FINISHED;
		}

		private static String read(InputStream in) throws IOException {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, n);
				}
				// Decoded as UTF-8 to match the bytes that save writes.
				return bytes.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		/**
		 * JSONObject.put leaves out null strings and null enum names, and text reads those missing
		 * keys back as null.
		 */
		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : p.items) {
				items.put(new JSONObject().put("title", item.title).put("source", item.source)
						.put("description", item.description).put("track", item.track)
						.put("album", item.album).put("artist", item.artist)
						.put("resource", item.resource.name()));
			}
			// Enums are stored by constant name, so renaming a constant makes older files fail to
			// load.
			return new JSONObject().put("id", p.id).put("name", p.name).put("title", p.title)
					.put("url", p.url).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
					.put("origin", p.origin).put("shuffleMode", name(p.shuffleMode))
					.put("sortOrder", name(p.sortOrder)).put("repeatMode", name(p.repeatMode))
					.put("shuffle", p.shuffle).put("currentTrack", p.currentTrack)
					.put("position", p.position).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist p = new Playlist();
			p.id = text(json, "id");
			p.name = text(json, "name");
			p.title = text(json, "title");
			p.url = text(json, "url");
			p.folder = text(json, "folder");
			p.ownerClassName = text(json, "ownerClassName");
			// origin, shuffle, currentTrack, position and items are required, and a missing one
			// throws JSONException, which fails the load.
			p.origin = json.getInt("origin");
			String mode = text(json, "shuffleMode");
			// An unknown enum name throws IllegalArgumentException, which load also treats as bad
			// content.
			p.shuffleMode = mode != null ? ShuffleMode.valueOf(mode) : null;
			mode = text(json, "sortOrder");
			p.sortOrder = mode != null ? SortOrder.valueOf(mode) : null;
			mode = text(json, "repeatMode");
			p.repeatMode = mode != null ? RepeatMode.valueOf(mode) : null;
			p.shuffle = json.getBoolean("shuffle");
			p.currentTrack = json.getInt("currentTrack");
			p.position = json.getInt("position");
			JSONArray items = json.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				JSONObject o = items.getJSONObject(i);
				// The fourth argument is passed as null; track, album, artist and resource are
				// then restored from the stored fields.
				AudioItem item = new AudioItem(text(o, "title"), text(o, "source"), text(o, "description"), null);
				item.track = text(o, "track");
				item.album = text(o, "album");
				item.artist = text(o, "artist");
				// resource is required: getString throws when it is missing, and valueOf throws on
				// an unknown name.
				item.resource = AudioItem.Resource.valueOf(o.getString("resource"));
				p.items.add(item);
			}
			return p;
		}

		private static String name(Enum<?> value) {
			return value != null ? value.name() : null;
		}

		/** A string field; JSONObject.put leaves a null one out. */
		private static String text(JSONObject json, String key) throws JSONException {
			// isNull is true both for an absent key and for a JSON null, so either one reads as
			// null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
