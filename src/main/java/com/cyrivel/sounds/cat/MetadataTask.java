/*
 * Subclasses supply load, which runs on the background thread with the first parameter.
 * doInBackground turns a null result or any exception into StreamMetadata.empty(), so the callback
 * on the main thread never receives null. fromTags is a helper that builds a result from a
 * MediaMetadataRetriever's tags.
 */
package com.cyrivel.sounds.cat;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** AsyncTask base of the metadata lookups: hands the result, or StreamMetadata.empty(), to its callback. */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

	private final StreamMetadata.Callback callback;

	protected MetadataTask(StreamMetadata.Callback callback) {
		this.callback = callback;
	}

	/** Looks the metadata up in the background; null or a thrown exception means none. */
	protected abstract StreamMetadata load(P param) throws Exception;

	@SafeVarargs
	@Override
	protected final StreamMetadata doInBackground(P... params) {
		try {
			// Only params[0] is used; any further parameters are ignored.
			StreamMetadata result = load(params[0]);
			return result != null ? result : StreamMetadata.empty();
		} catch (Exception e) {
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		callback.onResult(result);
	}

	/** The song title from a retriever's tags: "artist - title", or the title alone; null without a title. */
	static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		// A title made only of spaces counts as missing, so load can return null and the caller
		// gets empty().
		if (title == null || title.trim().length() == 0) {
			return null;
		}
		StreamMetadata result = new StreamMetadata();
		// Both parts are trimmed: artist " A" and title "B " give "A - B", and a blank artist
		// gives just "B".
		result.songTitle = artist != null && artist.trim().length() > 0
				? artist.trim() + " - " + title.trim() : title.trim();
		return result;
	}
}
