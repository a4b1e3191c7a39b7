package com.melsaza.songs.devpersia;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's base screen: sets the content view, the action bar with its title and up navigation,
 * and hands the toolbar's colours to the screen once its views are built.
 */
public abstract class AndromoActivity extends Activity {
	/**
	 * Tells whether the app's theme supports a feature.
	 */
	public static class ThemeHelper {
		/** "material": the Material theme, there from API 21 on. Other features are not supported. */
		public boolean supports(Context context, String feature) {
			return "material".equals(feature) && Build.VERSION.SDK_INT >= 21;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getActionBar();
		if (isToolbarEnabled() && actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The screen's views are built by now: hands them the toolbar's colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (isToolbarEnabled()) {
			int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			int foregroundColor = -1;
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
			}
			onToolbarSwatchReady(color != 0 ? color : -1, foregroundColor);
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/**
	 * The toolbar's colour and the colour drawn on it, -1 for one there is none of.
	 */
	protected void onToolbarSwatchReady(int color, int foregroundColor) {
	}

	/** Shows the title in the action bar and as the screen's title. */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Ends a screen's menu set-up. The base adds no items of its own, so addBaseItems changes
	 * nothing; true shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Up closes the screen, going back to the one it was opened from. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Hands the screen's own object on across a configuration change. */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	/** The object a screen keeps across a configuration change; the base keeps none. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/** Called when a delayed ad may load; the base shows no ad. */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}
