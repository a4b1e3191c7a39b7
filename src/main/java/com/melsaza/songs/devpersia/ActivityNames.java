package com.melsaza.songs.devpersia;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
final class ActivityNames {
	private ActivityNames() {
	}

	/**
	 * The label of the activity at that index, or the app's label when the index names none.
	 */
	static String getTitle(Context context, int index) {
		PackageManager pm = context.getPackageManager();
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index >= 0 && index < classes.length) {
			try {
				ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
				return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
			} catch (PackageManager.NameNotFoundException e) {
				// Fall back to the app's label.
			}
		}
		return context.getApplicationInfo().loadLabel(pm).toString();
	}
}
