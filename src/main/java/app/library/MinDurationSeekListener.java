/*
 * Seek bar listener that mirrors the bar's progress into a label as a minimum duration in
 * milliseconds; touch start and stop are ignored.
 */
package app.library;

import android.widget.SeekBar;
import android.widget.TextView;

public final class MinDurationSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public MinDurationSeekListener(TextView textView) {

        label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (label != null) {
            // Progress is shown unchanged: 300 shows Minimum Duration : 300 ms.
            label.setText(String.format("Minimum Duration : %d ms", i));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
