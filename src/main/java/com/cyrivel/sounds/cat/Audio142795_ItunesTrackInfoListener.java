/*
 * Callback that fills the activity's track-info fields from a lookup result and from the item
 * itself, then rebuilds the layout and swaps the progress dialog for the track-info dialog.
 */
package com.cyrivel.sounds.cat;

final class Audio142795_ItunesTrackInfoListener implements ItunesTrackInfoListener {
	final Audio142795 activity;
	final AudioItem audioItem;

	Audio142795_ItunesTrackInfoListener(Audio142795 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onItunesTrackInfo(ItunesTrackInfo theItunesTrackInfo) {
		// Null info leaves the artist, album and year as empty strings rather than null.
		activity.removeDialog(Audio142795.DIALOG_GET_TRACK_INFO);
		// clearTrackInfo runs first, then every track-info field is assigned; the title and
		// description always come from the item, not the result.
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		if (theItunesTrackInfo != null) {
			activity.trackInfoArtist = theItunesTrackInfo.artist;
			activity.trackInfoAlbum = theItunesTrackInfo.album;
			activity.trackInfoYear = theItunesTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.loadAds();
		// The flag is set before setLayout so that the layout sees the track-info state.
		activity.showingTrackInfo = true;
		activity.setLayout();
		activity.showDialog(Audio142795.DIALOG_SHOW_TRACK_INFO);
	}
}
