/*
 * Reads tags from a byte range of an asset file descriptor with MediaMetadataRetriever and builds
 * the result through the inherited fromTags.
 */
package com.cyrivel.sounds.cat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads an asset's own tags (title and artist) as its song title. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(StreamMetadata.Callback callback) {
		super(callback);
	}

	@Override
	protected StreamMetadata load(AssetFileDescriptor descriptor) throws Exception {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length limit the retriever to this asset's slice of the
			// descriptor's file.
			retriever.setDataSource(descriptor.getFileDescriptor(),
					descriptor.getStartOffset(), descriptor.getLength());
			return fromTags(retriever);
		} finally {
			// The retriever and the descriptor are both released even when reading fails, so the
			// descriptor belongs to this method once passed in.
			retriever.release();
			descriptor.close();
		}
	}
}
