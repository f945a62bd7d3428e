package com.cyrivel.sounds.cat;

import android.widget.Toast;

final class Audio142795$18 implements Runnable {

	final Audio142795 this$0;

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows the toast; track info is left unchanged.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio142795$18(Audio142795 audio142795) {
		this$0 = audio142795;
	}
}
