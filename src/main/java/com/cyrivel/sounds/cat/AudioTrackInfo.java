package com.cyrivel.sounds.cat;

/**
 * The information found for one track: stream metadata.
 */
class AudioTrackInfo extends StreamMetadata {
}
