package com.melsaza.songs.devpersia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delay milliseconds on the main thread while running is set. The owner posts
 * blinkTask and sets running to start it; stop() ends it.
 */
class DelayedBlinker {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delay = 500L;
	final Runnable blinkTask;

	DelayedBlinker(final Runnable task) {
		blinkTask = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, delay);
				}
			}
		};
	}

	void stop() {
		running = false;
		handler.removeCallbacks(blinkTask);
	}
}
