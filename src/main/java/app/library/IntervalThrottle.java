package app.library;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Reports call-rate limits as bit flags; 0 means the call is allowed and was recorded.
 */
public final class IntervalThrottle {
    public long lastCallMillis = 0;
    public final long minInterval;

    public IntervalThrottle(long minInterval) {
        this.minInterval = minInterval;
    }

    public final int checkThrottle() {
        long currentMillis = System.currentTimeMillis();
        long interval = currentMillis - lastCallMillis;
        // A clock that stepped backwards resets the baseline and allows the call.
        if (interval <= 0) {
            LogAdapter.warn("r", "something wrong with interval value: " + interval);
            lastCallMillis = currentMillis;
            return 0;
        }
        int reasons = 0;
        // 1 means calls closer than 500 ms; 16 means calls within minInterval, which
        // Long.MAX_VALUE turns off.
        if (interval <= 500) {
            reasons |= 1;
        }
        if (minInterval != Long.MAX_VALUE && interval <= minInterval) {
            reasons |= 16;
        }
        // Blocked calls do not move the baseline, so the interval keeps growing until a call
        // passes.
        if (reasons == 0) {
            lastCallMillis = currentMillis;
        }
        return reasons;
    }
}
