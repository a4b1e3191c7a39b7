/*
 * Checks how the image view sizes itself from its drawable's width-to-height ratio under different
 * measure specs, under a cap taken from a named ancestor, and with a drawable that has no
 * intrinsic size. Each case builds a fresh view through view(), whose 100 by 50 drawable makes
 * every expected size a simple halving or doubling. The case is then measured through measure() or
 * with hand-made specs.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The view takes its drawable's aspect ratio from its XML attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds the view from attributes the way inflation would pass them. parentId names the
	 * ancestor whose size, times widthRatio, bounds the space the view may take.
	 */
	private AspectRatioImageView view(String aspect, String widthRatio) {
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.aspect, aspect)
				.addAttribute(R.attr.widthRatio, widthRatio)
				.addAttribute(R.attr.parentId, "@id/music_controls")
				.build();
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		// A 2:1 drawable: a width w gives a height of w / 2, and a height h gives a width of 2h.
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		return view;
	}

	/**
	 * Both dimensions are AT_MOST, so each size is an upper bound the view may stay below. Returns
	 * {width, height}.
	 */
	private static int[] measure(AspectRatioImageView view, int width, int height) {
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
	}

	@Test
	public void measuresToTheDrawablesAspect() {
		// Width 300 bounds the view, so it is 300 / 2 = 150 high, well under the 1000 allowed.
		int[] widthOnly = measure(view("width", "1.0"), 300, 1000);
		assertEquals(150, widthOnly[1]);
		// Only the height counts here: 200 high gives 400 wide, under the 1000 allowed.
		int[] heightOnly = measure(view("height", "1.0"), 1000, 200);
		assertEquals(400, heightOnly[0]);
		// With both rules the tighter bound wins: 300 wide needs only 150 of the 300 high, whereas
		// 300 high would need 600 wide.
		int[] both = measure(view("width|height", "1.0"), 300, 300);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
		// In a vertical scroller the height is UNSPECIFIED with size 0: it bounds nothing.
		AspectRatioImageView scrolled = view("width|height", "1.0");
		scrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(150, scrolled.getMeasuredHeight());
		// With height as the only rule and no height to go by, the measured width is 100, the
		// drawable's intrinsic width, below the 300 allowed.
		AspectRatioImageView heightOnlyScrolled = view("height", "1.0");
		heightOnlyScrolled.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(100, heightOnlyScrolled.getMeasuredWidth());
	}

	@Test
	public void ancestorSizeTimesRatioCapsTheSpace() {
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.music_controls);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		// The ancestor's width of 400 times 0.5 leaves 200, less than the 300 offered, so the
		// height is 200 / 2 = 100.
		AspectRatioImageView view = view("width", "0.5");
		ancestor.addView(view);
		assertEquals(100, measure(view, 300, 1000)[1]);
		// With no ancestor of that id, the walk ends at the window's root and nothing is capped.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView inWindow = view("width", "0.5");
		activity.setContentView(inWindow);
		assertEquals(150, measure(inWindow, 300, 1000)[1]);
	}

	@Test
	public void noIntrinsicSizeLeavesTheSpecs() {
		AspectRatioImageView view = view("width|height", "1.0");
		// A ColorDrawable reports no intrinsic size, so the exact specs are kept as given.
		view.setImageDrawable(new ColorDrawable(0xff000000));
		view.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
		assertEquals(120, view.getMeasuredWidth());
		assertEquals(80, view.getMeasuredHeight());
	}
}
