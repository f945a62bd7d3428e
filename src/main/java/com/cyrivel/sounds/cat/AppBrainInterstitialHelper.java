/*
 * Interstitial helper that never shows an ad. Its enabled, ready and can-show checks all return
 * false, showAd returns false without doing anything, and reset has no state to clear.
 */
package com.cyrivel.sounds.cat;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getName() {
        return "appbrain";
    }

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
