/*
 * Mirrors a seek bar's position into a label as a velocity adjustment value; touch start and stop
 * are ignored.
 */
package app.library;

import android.widget.SeekBar;
import android.widget.TextView;

public final class VelocitySeekListener implements SeekBar.OnSeekBarChangeListener
{
    public final TextView textView;

    public VelocitySeekListener(TextView textview)
    {
        textView = textview;
    }

    @Override
    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
    {
        // Progress is divided by 1000 and shown to two decimals, so 1250 reads 1.25; a null label
        // is skipped.
        if (textView != null)
            textView.setText(String.format("Velocity Adjust Value : %.02f", new Object[] {
                Float.valueOf((float)progress / 1000F)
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
