package com.cyrivel.sounds.cat;

final class Audio142795$15 implements AudioTrackInfoLoader.Listener {
	
	final Audio142795 this$0;
	final AudioItem val$anAudioItem;
	
	@Override
	public final void onTrackInfo(AudioTrackInfo theAudioTrackInfo) {
		this$0.showTrackInfo(val$anAudioItem, theAudioTrackInfo);
	}

	@Override
	public final void onTrackInfoError(String theErrorMessage, int theResponseCode) {
		// Only codes -3 and -1 record the message as lastFailedSource; other errors are ignored.
		if (theResponseCode == -3 || theResponseCode == -1) {
			this$0.lastFailedSource = theErrorMessage;
		}
	}
	
	Audio142795$15(Audio142795 audio142795, AudioItem audioitem) {
		this$0 = audio142795;
		val$anAudioItem = audioitem;
	}
}
