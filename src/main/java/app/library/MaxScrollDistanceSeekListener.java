/*
 * Seek bar listener that shows the bar's progress in a label as a maximum scroll distance in
 * pages; touch events are ignored.
 */
package app.library;

import android.widget.SeekBar;
import android.widget.TextView;

public final class MaxScrollDistanceSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public MaxScrollDistanceSeekListener(TextView textView) {

        label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (label != null) {
            // Progress is in thousandths of a page, so 2500 shows 2.50 pages.
            label.setText(String.format("Maximum Scroll Distance : %.02f pages", i / 1000.0f));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
