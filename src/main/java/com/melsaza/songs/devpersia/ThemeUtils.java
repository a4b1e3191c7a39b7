package com.melsaza.songs.devpersia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Colours and styles read from themes.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute of the context names, 0 when it names none. */
	static int resolveColor(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getColor(0, 0);
		} finally {
			a.recycle();
		}
	}

	/** The resource (a style, say) a theme attribute of the context names, 0 when it names none. */
	static int resolveResourceId(Context context, int attr) {
		TypedArray a = context.obtainStyledAttributes(new int[] {attr});
		try {
			return a.getResourceId(0, 0);
		} finally {
			a.recycle();
		}
	}

	/**
	 * A new theme: the context's theme with that style (an overlay, say) applied on top, so the
	 * style's colours that refer to other theme attributes resolve.
	 */
	static Resources.Theme obtainTheme(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(resId, true);
		return theme;
	}

	/** The theme's primary text colour (black when it sets none). */
	static int getForegroundColor(Resources.Theme theme) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/**
	 * A colour that reads as secondary beside the given one: the theme's secondary text colour, or
	 * when it sets none the given colour at 70% of its alpha.
	 */
	static int getSecondaryColor(Resources.Theme theme, int color) {
		TypedArray a = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		try {
			if (a.hasValue(0)) {
				return a.getColor(0, color);
			}
		} finally {
			a.recycle();
		}
		return (Color.alpha(color) * 7 / 10) << 24 | (color & 0xFFFFFF);
	}
}
