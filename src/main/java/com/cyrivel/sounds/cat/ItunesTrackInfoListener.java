/*
 * Callback that receives one ItunesTrackInfo for a track.
 */
package com.cyrivel.sounds.cat;

/**
 * Receives the album information found for a track.
 */
interface ItunesTrackInfoListener {
	void onItunesTrackInfo(ItunesTrackInfo trackInfo);
}
