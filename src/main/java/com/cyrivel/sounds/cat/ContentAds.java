/*
 * Clears and hides the given ad layout when AdProvider.get returns null for the activity, and
 * otherwise leaves it untouched; reset does nothing.
 */
package com.cyrivel.sounds.cat;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the content ads: with no ad provider in this build the ad area stays empty and
 * hidden.
 */
final class ContentAds {
	private ContentAds() {
	}

	static void show(Activity activity, LinearLayout adLayout) {
		if (adLayout != null && AdProvider.get(activity) == null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	static void reset() {
	}
}
