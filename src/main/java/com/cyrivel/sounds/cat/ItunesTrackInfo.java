/*
 * Plain holder of a track's artist, album and year as strings.
 */
package com.cyrivel.sounds.cat;

/**
 * Album information of a track.
 */
class ItunesTrackInfo {
	String artist;
	String album;
	String year;
}
