/*
 * Adapter that passes a loader's result for one item to the activity's showTrackInfo and keeps
 * some error messages as the activity's lastFailedSource.
 */
package com.cyrivel.sounds.cat;

final class Audio142795_TrackInfoListener implements AudioTrackInfoLoader.Listener {
	
	final Audio142795 activity;
	final AudioItem audioItem;
	
	@Override
	public final void onTrackInfo(AudioTrackInfo theAudioTrackInfo) {
		// Passes the item given at construction along with the info.
		activity.showTrackInfo(audioItem, theAudioTrackInfo);
	}

	@Override
	public final void onTrackInfoError(String theErrorMessage, int theResponseCode) {
		// Only codes -3 and -1 record the message as lastFailedSource; other errors are ignored.
		if (theResponseCode == -3 || theResponseCode == -1) {
			activity.lastFailedSource = theErrorMessage;
		}
	}
	
	Audio142795_TrackInfoListener(Audio142795 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
}
