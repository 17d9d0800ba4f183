/*
 * Dialog button handler that saves six scroll and page-turn settings from seek bars into app
 * preferences. When the application object is a ReaderApplication, it also copies them into the
 * ReaderApp fields. A null seek bar saves that setting's default: 500, 500, 500, 1000, 2500 and
 * 670.
 */
package app.library;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.SeekBar;

import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

public final class SettingsSaveListener implements DialogInterface.OnClickListener {
    public final Context context;
    public final SeekBar velocitySeekBar;
    public final SeekBar durationSeekBar;
    public final SeekBar minDurationSeekBar;
    public final SeekBar maxDurationSeekBar;
    public final SeekBar maxScrollSeekBar;
    public final SeekBar volumeKeySeekBar;

    public SettingsSaveListener(
            Context context,
            SeekBar velocity,
            SeekBar duration,
            SeekBar minDuration,
            SeekBar maxDuration,
            SeekBar maxScroll,
            SeekBar volumeKey
    ) {
        this.context = context;
        velocitySeekBar = velocity;
        durationSeekBar = duration;
        minDurationSeekBar = minDuration;
        maxDurationSeekBar = maxDuration;
        maxScrollSeekBar = maxScroll;
        volumeKeySeekBar = volumeKey;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ReaderApp readerAppContext = null;
        // When the application is not a ReaderApplication, only the stored preferences change.
        if (context.getApplicationContext() instanceof ReaderApplication) {
            readerAppContext = (ReaderApp) context.getApplicationContext();
        }

        // Stored as integer milliseconds but kept on ReaderApp in seconds: progress 750 saves 750
        // and sets velocityAdjust to 0.75.
        int velocityMS = 500;
        if (velocitySeekBar != null) {
            velocityMS = velocitySeekBar.getProgress();
        }

        AppPreferencesIf.getInstance().setIntValue("velocityAdjust", velocityMS);
        if (readerAppContext != null) {
            readerAppContext.velocityAdjust = ((float) velocityMS) / 1000.0F;
        }

        int durationPageMs = 500;
        if (durationSeekBar != null) {
            durationPageMs = durationSeekBar.getProgress();
        }

        AppPreferencesIf.getInstance().setIntValue("durationPerPage", durationPageMs);
        if (readerAppContext != null) {
            // Duration per page and the minimum and maximum durations are stored and applied
            // unchanged, in milliseconds.
            readerAppContext.durationPerPage = durationPageMs;
        }

        int minDurationMs = 500;
        if (minDurationSeekBar != null) {
            minDurationMs = minDurationSeekBar.getProgress();
        }

        AppPreferencesIf.getInstance().setIntValue("minDuration", minDurationMs);
        if (readerAppContext != null) {
            readerAppContext.minDuration = minDurationMs;
        }

        int maxDurationMs = 1000;
        if (maxDurationSeekBar != null) {
            maxDurationMs = maxDurationSeekBar.getProgress();
        }

        AppPreferencesIf.getInstance().setIntValue("maxDuration", maxDurationMs);
        if (readerAppContext != null) {
            readerAppContext.maxDuration = maxDurationMs;
        }

        // Thousandths of a page, the same scale the scroll-distance label uses: progress 2500
        // stores 2500 and sets maxScrollDistance to 2.5.
        int maxScrollMs = 2500;

        if (maxScrollSeekBar != null) {
            maxScrollMs = maxScrollSeekBar.getProgress();
        }

        AppPreferencesIf.getInstance().setIntValue("maxScrollDistance", maxScrollMs);
        if (readerAppContext != null) {
            readerAppContext.maxScrollDistance = ((float) maxScrollMs / 1000.0F);
        }

        // Same thousandths scale: the default 670 is stored as 670 and sets distanceForVolumeKey
        // to 0.67.
        int keyboardKeyMs = 670;
        if (volumeKeySeekBar != null) {
            keyboardKeyMs = volumeKeySeekBar.getProgress();
        }

        AppPreferencesIf.getInstance().setIntValue("distanceForVolumeKey", keyboardKeyMs);
        if (readerAppContext != null) {
            readerAppContext.distanceForVolumeKey = ((float) keyboardKeyMs / 1000.0F);
        }
    }
}
