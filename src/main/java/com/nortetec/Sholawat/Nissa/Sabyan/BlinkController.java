/*
 * Drives a self-reposting Runnable on the main looper, so the task repeats at a fixed half-second
 * period; start and stop both clear pending posts first, so at most one tick is ever queued.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
final class BlinkController {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	BlinkController(final Runnable task) {
		tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MILLIS);
			}
		};
	}

	// A second start restarts the rhythm instead of running two of them.
	void start() {
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
