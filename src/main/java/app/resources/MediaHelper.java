package app.resources;

import android.os.CountDownTimer;

/**
 * The timer the application keeps in ReaderApp.mediaHelper: screens cancel and start it again
 * when trial use restarts. What runs when it ends is given by the subclass that is set there.
 */
public abstract class MediaHelper extends CountDownTimer {
    /**
     * Both values are in milliseconds. onTick runs every countDownInterval until millisInFuture
     * has passed, then onFinish runs.
     */
    public MediaHelper(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }
}
