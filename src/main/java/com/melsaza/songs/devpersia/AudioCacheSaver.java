package com.melsaza.songs.devpersia;

import android.app.IntentService;
import android.content.Intent;

/**
 * SKELETON (to be written).
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
