/*
 * Abstract base class whose subclasses supply showing, readiness, eligibility, priority, enabling
 * and reset of an interstitial ad; getName returns "none" unless a subclass overrides it.
 */
package com.cyrivel.sounds.cat;

import android.app.Activity;

/**
 * Stand-in base of the interstitial ad helpers: no ad network is built into this app.
 */
public abstract class InterstitialHelperBase {
	public String getName() {
		return "none";
	}

	protected abstract boolean showAd(Activity activity);

	protected abstract boolean isReady();

	protected abstract boolean canShow(Activity activity);

	protected abstract int getPriority();

	protected abstract boolean isEnabled();

	protected abstract void reset();
}
