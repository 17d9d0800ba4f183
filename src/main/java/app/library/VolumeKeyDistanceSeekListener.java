/*
 * Seek bar listener that shows the bar's progress in a label as the distance for a volume key, in
 * pages; touch events are ignored.
 */
package app.library;

import android.widget.SeekBar;
import android.widget.TextView;

public final class VolumeKeyDistanceSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;

    public VolumeKeyDistanceSeekListener(TextView textView) {

        label = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        if (label != null) {
            // Progress is in thousandths of a page, so 670 shows 0.67 pages.
            label.setText(String.format("Distance With Volume Key: %.02f pages", i / 1000.0f));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
