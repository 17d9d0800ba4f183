/*
 * Mirrors a seek bar's position into a label as a per-page duration in milliseconds. Only progress
 * changes matter; touch start and stop are ignored.
 */
package app.library;

import android.widget.SeekBar;
import android.widget.TextView;

public final class DurationSeekListener implements SeekBar.OnSeekBarChangeListener
{
    public final TextView textView;

    public DurationSeekListener(TextView textview)
    {
        textView = textview;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // A null label is skipped silently; progress 300 reads "Duration Per Page : 300 ms".
        if (textView != null)
            textView.setText(String.format("Duration Per Page : %d ms", new Object[] {
                Integer.valueOf(progress)
            }));
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekbar)
    {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekbar)
    {
    }

}
