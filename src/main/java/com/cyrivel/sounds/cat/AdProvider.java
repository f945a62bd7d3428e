/*
 * get returns null for every context, so callers must handle having no provider.
 */
package com.cyrivel.sounds.cat;

import android.content.Context;

/**
 * Stand-in for the ad provider lookup: this build has no ad network, so there is no provider.
 */
final class AdProvider {
	private AdProvider() {
	}

	static AdProvider get(Context context) {
		return null;
	}
}
