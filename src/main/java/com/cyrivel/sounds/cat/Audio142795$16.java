package com.cyrivel.sounds.cat;

final class Audio142795$16 implements ItunesTrackInfoListener {
	final Audio142795 this$0;
	final AudioItem val$anAudioItem;

	Audio142795$16(Audio142795 audio142795, AudioItem audioitem) {
		this$0 = audio142795;
		val$anAudioItem = audioitem;
	}

	@Override
	public final void onItunesTrackInfo(ItunesTrackInfo theItunesTrackInfo) {
		// Null info leaves the artist, album and year as empty strings rather than null.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$anAudioItem.title;
		if (theItunesTrackInfo != null) {
			this$0.trackInfoArtist = theItunesTrackInfo.artist;
			this$0.trackInfoAlbum = theItunesTrackInfo.album;
			this$0.trackInfoYear = theItunesTrackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$anAudioItem.description;
		this$0.loadAds();
		// The flag is set before setLayout so that the layout sees the track-info state.
		this$0.showingTrackInfo = true;
		this$0.setLayout();
		this$0.showDialog(2);
	}
}
