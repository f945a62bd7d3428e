/*
 * Interstitial helper with no ad behind it. Every boolean hook returns false, reset does nothing
 * and priority is the default. Unlike the named helper, it does not override getName, so it keeps
 * the base class's name.
 */
package com.cyrivel.sounds.cat;

import android.app.Activity;

public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isReady() {
        return false;
    }

    @Override
    protected final boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return AdPriority.DEFAULT;
    }

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final void reset() {
    }
}
