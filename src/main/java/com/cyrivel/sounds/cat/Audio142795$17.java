package com.cyrivel.sounds.cat;

final class Audio142795$17 implements Runnable {
	final Audio142795 this$0;
	final AudioItem val$anAudioItem;

	Audio142795$17(Audio142795 audio142795, AudioItem audioitem) {
		this$0 = audio142795;
		val$anAudioItem = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that fills only the title and description from the item and blanks the other
		// fields.
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = val$anAudioItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$anAudioItem.description;
		this$0.loadAds();
		this$0.showingTrackInfo = true;
		this$0.setLayout();
		this$0.showDialog(2);
	}
}
