/*
 * Dismisses dialog 3 and shows a long toast saying track info could not be read, leaving the
 * owner's track info fields unchanged.
 */
package com.melsaza.songs.devpersia;

import android.widget.Toast;

final class Audio509762_NoMetadata implements Runnable {
	final Audio509762 owner;

	Audio509762_NoMetadata(Audio509762 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
