/*
 * Launches the app while a local ContentServer serves stubs/content on the port taken from one of
 * the configured track URLs. It then checks the list's six row titles and the action bar title,
 * and draws the whole window into a PNG at the 360×640 dp size set by the qualifiers.
 */
package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start, as README's start command runs it: with the content server's stand-in serving
 * stubs/content, the launcher activity opens, its list shows the bundled tracks and those of the
 * remote lists, and a picture of the screen is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest {
	@Test
	public void launcherShowsTheTracks() throws Exception {
		// Entry 3 of the track-file array is a URL, and the server binds that URL's port so the
		// app's fetch reaches it.
		String songs = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Audio509762_track_files)[3];
		Audio509762 activity;
		// The server closes as soon as launch returns, so the rows read below must already hold
		// what was fetched during the launch.
		try (ContentServer server = new ContentServer(new File("stubs/content"), new URL(songs).getPort())) {
			activity = new AppHost().launch().get();
		}
		android.support.v7.widget.RecyclerView list = activity.findViewById(R.id.recycler);
		ViewGroup rows = (ViewGroup) list.getChildAt(0);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++) {
			titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
		}
		System.out.println("Tracks: " + titles);
		assertEquals(Arrays.asList("First Light", "Second Wind", "Third Rain", "Fourth Wave", "Fifth Step", "Loopback Radio"),
				titles);
		assertEquals(activity.getString(R.string.Audio509762_activity_title), activity.getActionBar().getTitle());

		View root = activity.getWindow().getDecorView();
		// The bitmap takes the laid-out size of the decor view; native graphics mode gives real
		// drawing into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The screen.png system property overrides the default output path.
		File png = new File(System.getProperty("screen.png", "target/screen.png"));
		try (FileOutputStream out = new FileOutputStream(png)) {
			// compress returns false on failure; PNG is lossless, so the quality of 100 has no
			// effect.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
		System.out.println("Screen: " + png.getAbsolutePath());
	}
}
