/*
 * Once run, the runnable repeats the task every 500 ms on the main looper; the handler is private
 * and nothing here removes the posted callback.
 */
package com.cyrivel.sounds.cat;

import android.os.Handler;
import android.os.Looper;

/** A Runnable that runs its task and posts itself again on the main thread after a fixed period. */
public class PeriodicRunnable implements Runnable {
	private static final long PERIOD_MILLIS = 500;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	public PeriodicRunnable(Runnable task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.run();
		// The next run is posted after the task finishes, so the period is measured from the end
		// of each run.
		handler.postDelayed(this, PERIOD_MILLIS);
	}
}
