// A stand-in for the ad service, which is not rebuilt for this project: it shows no ad.
package com.melsaza.songs.devpersia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad service stand-in: loads and refreshes nothing, leaving the ad layout empty.
 */
public class AdManager {
	/** Shows no ad; the layout is left empty. */
	public static void loadAd(Activity activity, LinearLayout layout) {
	}

	/** Does nothing. */
	public static void refresh() {
	}
}
