/*
 * Keeps one CacheItem per source key and limits the number of auto-deletable downloads: every
 * setStatus and setAutoDelete call runs trim, which deletes the least recently modified files and
 * resets their records. Setters create a record on first use, while getters return an empty record
 * for unknown keys without storing it. Status changes go to statusListener and deletions to
 * deleteListener, each read into a local before it is called.
 */
package com.cyrivel.sounds.cat;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's records by source key, naming files in the app's cache folder on external storage.
 */
public class AudioCacheMap {

	/**
	 * Told of each file that the map deletes to keep at most maxSize auto-deletable downloads.
	 */
	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean ok);
	}

	/**
	 * A size limit of zero means the next trim deletes every auto-deletable download in this map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/*
	 * Concurrent, since the saver writes the records out on its worker thread.
	 */
	final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	private final int maxSize;
	public DeleteListener deleteListener;
	public CacheEventListener.Listener statusListener;

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public boolean hasItem(String key) {
		return items.containsKey(key);
	}

	/**
	 * The record of the key, or an empty one when the map has none.
	 */
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		// The status changes before trim, so trim counts the item by its new status.
		change(key, status);
		trim();
	}

	public void setPriority(String key, int priority) {
		item(key).priority = priority;
	}

	public void setPriorityAndStatus(String key, int priority, CacheItem.Status status) {
		setPriority(key, priority);
		setStatus(key, status);
	}

	public void setAutoDelete(String key, boolean autoDelete) {
		item(key).autoDelete = autoDelete;
		trim();
	}

	public void setPosition(String key, int position) {
		item(key).position = position;
	}

	public void setFileName(String key, String filename) {
		item(key).filename = filename;
	}

	public String getFileName(String key) {
		return getItem(key).filename;
	}

	/**
	 * A new file name, unique through a random UUID, keeping the extension of the url's last path segment.
	 */
	public String createFileName(String url) {
		String segment = Uri.parse(url).getLastPathSegment();
		// The dot must come after the first character, so a name with no dot or one like ".mp3"
		// gets no extension; "a/b/cat.mp3" gives a UUID plus ".mp3".
		int dot = segment == null ? -1 : segment.lastIndexOf('.');
		return UUID.randomUUID() + (dot > 0 ? segment.substring(dot) : "");
	}

	public String getCachePath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyrivel.sounds.cat/cache").getPath();
	}

	/**
	 * The path of the key's file in the cache folder, or "" when the key has no file name.
	 */
	public String getFilePath(String key) {
		String name = getFileName(key);
		// An empty name gives "" rather than the path of the cache folder itself.
		return name.length() > 0 ? new File(getCachePath(), name).getPath() : "";
	}

	public boolean isCached(String key) {
		CacheItem item = getItem(key);
		return (item.status == CacheItem.Status.DOWNLOADED || item.status == CacheItem.Status.READY)
				&& item.filename.length() > 0;
	}

	/**
	 * Takes the other map's records for the keys that this map lacks.
	 */
	public void merge(AudioCacheMap other) {
		// Existing records win, and the other map's record objects are shared rather than copied.
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Returns the stored record, creating and storing a new CacheItem when the key has none, so a
	 * setter on an unknown key adds that key.
	 */
	private CacheItem item(String key) {
		if (!items.containsKey(key)) {
			items.put(key, new CacheItem());
		}
		return items.get(key);
	}

	private void change(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		CacheEventListener.Listener listener = statusListener;
		// The listener fires only on a real change; setting the same status again is silent.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	}

	/**
	 * Deletes the oldest files while more than maxSize auto-deletable downloads are kept; their records go back to NONE.
	 */
	private void trim() {
		// Collects the keys that are auto-deletable and cached, meaning DOWNLOADED or READY with a
		// file name.
		List<String> kept = new ArrayList<>();
		for (String key : items.keySet()) {
			if (items.get(key).autoDelete && isCached(key)) {
				kept.add(key);
			}
		}
		// Each pass removes the key with the smallest lastModified, so with maxSize 2 and four
		// such keys two passes delete the two oldest files; a missing file reports 0 and is picked
		// first.
		while (kept.size() > maxSize) {
			String oldest = kept.get(0);
			for (String key : kept) {
				if (new File(getFilePath(key)).lastModified() < new File(getFilePath(oldest)).lastModified()) {
					oldest = key;
				}
			}
			kept.remove(oldest);
			String path = getFilePath(oldest);
			boolean ok = new File(path).delete();
			// autoDelete is cleared and the status set to NONE whether or not the delete worked,
			// so the key leaves the count either way.
			items.get(oldest).autoDelete = false;
			change(oldest, CacheItem.Status.NONE);
			DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onFileDeleted(oldest, path, ok);
			}
		}
	}
}
