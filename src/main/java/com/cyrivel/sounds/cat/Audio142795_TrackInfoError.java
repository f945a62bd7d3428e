/*
 * Runnable run when a track-info lookup fails; it holds the activity only to reach its dialogs and
 * to show the error toast.
 */
package com.cyrivel.sounds.cat;

import android.widget.Toast;

final class Audio142795_TrackInfoError implements Runnable {

	final Audio142795 activity;

	@Override
	public final void run() {
		// Only dismisses the progress dialog and shows the toast; track info is left unchanged.
		activity.removeDialog(Audio142795.DIALOG_GET_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio142795_TrackInfoError(Audio142795 activity) {
		this.activity = activity;
	}
}
