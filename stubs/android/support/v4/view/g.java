// A small stand-in for the support-library MenuItem helper, under its shortened release name g,
// written for this project. It hands each call on to the Android framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Collapses and expands a menu item's action view.
 */
public final class g {
	private g() {
	}

	/**
	 * Collapses the item's action view; returns true if it was collapsed.
	 */
	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}

	/**
	 * Expands the item's action view; returns true if it was expanded.
	 */
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}
}
