package com.melsaza.songs.devpersia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * SKELETON (to be written).
 */
public abstract class AndromoActivity extends Activity {
	public static class ThemeHelper {
		public boolean supports(Context context, String feature) { return false; }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	protected abstract void setContentView();
	protected void onToolbarSwatchReady(int color, int foregroundColor) { }
	protected void setToolbarTitle(int resId) { }
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean b) { return true; }
	public Object onRetainCustomNonConfigurationInstance() { return null; }
	public void onDelayedAdLoad() { }
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();
	protected abstract boolean isToolbarEnabled();
}
