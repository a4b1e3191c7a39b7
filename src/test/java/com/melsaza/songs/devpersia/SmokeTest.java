package com.melsaza.songs.devpersia;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Audio509762 a = new AppHost().launch().get();
		assertNotNull(a.findViewById(R.id.seekbar));
	}
}
