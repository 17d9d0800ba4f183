/*
 * Seek bar listener that mirrors the bar's progress into a label as a maximum duration in
 * milliseconds; touch start and stop are ignored.
 */
package app.library;

import android.widget.SeekBar;
import android.widget.TextView;

public final class MaxDurationSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public MaxDurationSeekListener(TextView textView) {

        label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (label != null) {
            // Progress is shown unchanged: 1200 shows Maximum Duration : 1200 ms.
            label.setText(String.format("Maximum Duration : %d ms", i));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
