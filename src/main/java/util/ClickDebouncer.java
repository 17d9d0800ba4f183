package util;

import android.os.SystemClock;

/**
 * Lets one click through per interval: checkState gives 0 for a click that comes at least the
 * interval after the last one let through (and starts a new interval), 1 for one that comes sooner.
 */
public final class ClickDebouncer {
	private final long intervalMillis;
	/**
	 * -1 means no click has been let through yet, so the first click always passes.
	 */
	private long lastAccepted = -1;

	public ClickDebouncer(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public synchronized int checkState() {
		// elapsedRealtime is not moved by wall-clock changes. Example: with interval 500, clicks
		// at 0, 300 and 600 give 0, 1, 0.
		long now = SystemClock.elapsedRealtime();
		if (lastAccepted >= 0 && now - lastAccepted < intervalMillis) {
			return 1;
		}
		lastAccepted = now;
		return 0;
	}
}
