/*
 * Base screen class: onCreate defers to the superclass and then calls the subclass's setLayout, so
 * each screen supplies only its layout and the data hooks it declares, while the ad and menu hooks
 * have defaults.
 */
package com.cyrivel.sounds.cat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Abstract base of the app's screens: it sets the subclass's layout in onCreate and declares what
 * each screen provides.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Whether this build shows ads, worked out once per process.
	 */
	static class AdState {
		/**
		 * Both flags start false; checked tells whether enabled has been worked out yet.
		 */
		boolean checked;
		boolean enabled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout();
	}

	protected abstract void setLayout();

	protected abstract String getTitleText();

	protected abstract boolean isAdEnabled();

	public abstract String[] getActivityClassNames();

	protected abstract String getSoundboardName();

	protected abstract void setSelectedIndex(int index);

	/**
	 * Loads the screen's ads where the build has them; this build has no ad network.
	 */
	public void loadAds() {
	}

	/**
	 * Whether the options menu is shown.
	 */
	protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
		// Returns true and leaves the inflater and menu untouched.
		return true;
	}
}
