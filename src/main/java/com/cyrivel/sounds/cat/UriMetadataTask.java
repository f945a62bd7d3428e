/*
 * Opens a MediaMetadataRetriever on a URI, builds the result with fromTags and always releases the
 * retriever afterwards.
 */
package com.cyrivel.sounds.cat;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/** Reads the tags (title and artist) of a file or URL as its song title. */
public class UriMetadataTask extends MetadataTask<String> {

	public UriMetadataTask(StreamMetadata.Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata load(String uri) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			String scheme = Uri.parse(uri).getScheme();
			// HTTP and HTTPS addresses go to the retriever whole, with an empty header map; other
			// schemes pass only the URI's path, and a string with no scheme is used unchanged as a
			// file path.
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(scheme != null ? Uri.parse(uri).getPath() : uri);
			}
			return fromTags(retriever);
		} finally {
			retriever.release();
		}
	}
}
