package com.melsaza.songs.devpersia;

import android.content.Context;
import android.content.res.Resources;

/**
 * SKELETON (to be written).
 */
final class ThemeUtils {
	static int resolveColor(Context context, int attr) { return 0; }
	static int resolveResourceId(Context context, int attr) { return 0; }
	static Resources.Theme obtainTheme(Context context, int resId) { return null; }
	static int getForegroundColor(Resources.Theme theme) { return 0; }
	static int getSecondaryColor(Resources.Theme theme, int color) { return 0; }
}
