/*
 * Runnable that shows the track-info dialog from the item alone, with the same steps as the lookup
 * listener's null-result case.
 */
package com.cyrivel.sounds.cat;

final class Audio142795_TrackInfoFallback implements Runnable {
	final Audio142795 activity;
	final AudioItem audioItem;

	Audio142795_TrackInfoFallback(Audio142795 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that fills only the title and description from the item and blanks the other
		// fields.
		activity.removeDialog(Audio142795.DIALOG_GET_TRACK_INFO);
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.loadAds();
		// Set before setLayout and showDialog, as in the listener, so both run with
		// showingTrackInfo true.
		activity.showingTrackInfo = true;
		activity.setLayout();
		activity.showDialog(Audio142795.DIALOG_SHOW_TRACK_INFO);
	}
}
