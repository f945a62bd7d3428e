/*
 * Looks up the label of one of the app's activities, whose class names are stored without the
 * package; any failure gives an empty string rather than null.
 */
package com.cyrivel.sounds.cat;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Labels of the app's activities, by their index in R.array.activity_000_classes.
 */
final class ActivityNames {
	private ActivityNames() {
	}

	static String getName(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		try {
			// The array entries lack the package, so the package name and a dot are put in front
			// before the lookup.
			ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
			return context.getPackageManager().getActivityInfo(name, 0).loadLabel(context.getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
