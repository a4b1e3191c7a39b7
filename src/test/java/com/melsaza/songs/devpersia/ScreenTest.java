/*
 * Checks what the screen sets up on launch: the action bar title and up flag, control tints taken
 * from the toolbar theme, the options menu entries with their checked modes and actions, and the
 * track title and info dialog kept across a recreate. ManagedDialogs, registered in @Config, sends
 * the managed-dialog calls straight to Activity's own methods, and the rotation test relies on
 * that to find the info dialog shown again on the new instance.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.ForType;

/**
 * The screen as its base activity sets it up: title and theme colours, the options menu, and its
 * state across a rotation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ManagedDialogs.class)
public class ScreenTest {
	@Test
	public void opensWithTitleAndThemeColours() {
		// Each test launches its own host and screen.
		Audio509762 a = new AppHost().launch().get();
		String title = a.getString(R.string.Audio509762_activity_title);
		assertEquals(title, a.getActionBar().getTitle());
		assertEquals(title, a.getTitle());
		// Only the home-as-up bit of the display options is tested.
		assertTrue((a.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// The controls take the text colours of the toolbar theme laid over the app's theme.
		TypedArray toolbar = new ContextThemeWrapper(a, R.style.ToolbarTheme).obtainStyledAttributes(
				new int[] {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
		// The filters compare by colour and SRC_IN mode. Index 0 is the primary text colour (the
		// play button) and index 1 is the secondary (the repeat indicator), following the order of
		// the attribute array.
		assertEquals(new PorterDuffColorFilter(toolbar.getColor(0, 0), PorterDuff.Mode.SRC_IN),
				((ImageView) a.findViewById(R.id.play)).getColorFilter());
		assertEquals(new PorterDuffColorFilter(toolbar.getColor(1, 0), PorterDuff.Mode.SRC_IN),
				((ImageView) a.findViewById(R.id.indicator_repeat)).getColorFilter());
		// The cast fails unless the controls' background is a plain ColorDrawable.
		assertEquals(a.getColor(R.color.primary),
				((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
		// Up closes the screen.
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsMenuHoldsTheActionsAndModes() {
		AppHost host = new AppHost();
		Audio509762 a = host.launch().get();
		// Invalidating and pumping makes the screen build its options menu, so the shadow has one
		// to return.
		a.invalidateOptionsMenu();
		host.pump();
		Menu menu = shadowOf(a).getOptionsMenu();
		assertNotNull(menu);
		// The placeholder playlist names remote lists: it is expandable, so refresh is offered.
		for (int id : new int[] {R.id.share, R.id.stop, R.id.goto_current_track, R.id.refresh, R.id.shuffle_mode, R.id.repeat_mode}) {
			assertNotNull(menu.findItem(id));
		}
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());

		// The mode items are selected, then onPrepareOptionsMenu is called to re-sync the checks:
		// each chosen item becomes checked and its off item unchecked.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all)));
		a.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		a.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());

		// No track has been played yet, so going to the current track gives only a toast.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
		assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		// Nothing plays: the share text names the app's screen.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.share)));
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(a.getString(R.string.listening_to, a.getString(R.string.Audio509762_activity_title)),
				share.getStringExtra(Intent.EXTRA_TEXT));

		// peekNextStartedService leaves the intent queued; its action must be the AudioService
		// stop action.
		assertTrue(a.onOptionsItemSelected(menu.findItem(R.id.stop)));
		Intent stop = shadowOf(a.getApplication()).peekNextStartedService();
		assertEquals(host.service(AudioService.class).getStopAction(), stop.getAction());
	}

	@Test
	public void rotationKeepsTrackTitleAndTrackInfo() {
		AppHost host = new AppHost();
		ActivityController<Audio509762> controller = host.launch();
		Audio509762 a = controller.get();
		// Playing row 0 replaces the no_track placeholder in the title view, which is the value
		// the recreate must keep.
		a.onItemClick(0);
		host.pump();
		String trackTitle = ((TextView) a.findViewById(R.id.track_title)).getText().toString();
		assertNotEquals(a.getString(R.string.no_track), trackTitle);
		// The info dialog opens as the metadata callback opens it.
		a.showTrackInfo(new AudioItem("track1.wav", "First Light", "", AudioItem.Type.AUDIO), null);
		host.pump();
		assertInfoShows(a, "First Light");

		// After recreate the controller holds a new instance, and the title, showingTrackInfo and
		// the shown dialog must all be carried over to it.
		controller.recreate();
		host.pump();
		Audio509762 b = controller.get();
		assertNotEquals(a, b);
		assertEquals(trackTitle, ((TextView) b.findViewById(R.id.track_title)).getText().toString());
		assertTrue(b.showingTrackInfo);
		assertInfoShows(b, "First Light");
	}

	/**
	 * The latest dialog has to belong to the given activity, so after a recreate it proves the
	 * dialog was shown again for the new instance.
	 */
	private static void assertInfoShows(Activity owner, String title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(owner, dialog.getOwnerActivity());
		assertTrue(dialog.isShowing());
		assertEquals(title, ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	/**
	 * Managed dialogs as Android keeps them (saved and shown again across a rotation), in place of
	 * Robolectric's own bookkeeping, which forgets them on recreate.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The Activity this shadow stands in for; the reflector calls reach it.
		 */
		@RealObject
		private Activity activity;

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			// A direct reflector calls Activity's own implementation and skips the shadow, so the
			// framework's managed-dialog records are used and saved on recreate.
			return reflector(Direct.class, activity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id) {
			reflector(Direct.class, activity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id) {
			reflector(Direct.class, activity).removeDialog(id);
		}

		/**
		 * The signatures must match Activity's methods exactly for the direct reflector to bind
		 * them.
		 */
		@ForType(value = Activity.class, direct = true)
		interface Direct {
			boolean showDialog(int id, Bundle args);

			void dismissDialog(int id);

			void removeDialog(int id);
		}
	}
}
