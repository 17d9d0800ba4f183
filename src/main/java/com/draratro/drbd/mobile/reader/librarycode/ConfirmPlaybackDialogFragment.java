/*
 * Asks the user whether to continue playback and reports the answer to the host activity through
 * ConfirmPlaybackCallback. The buttons only record the choice and dismiss, and onDismiss delivers
 * it. So a dismissal without Yes, such as a back press or an outside touch, reports false.
 */
package com.draratro.drbd.mobile.reader.librarycode;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;

public class ConfirmPlaybackDialogFragment extends DialogFragment {
    private ConfirmPlaybackCallback callback;
    private boolean playbackConfirmed;

    public ConfirmPlaybackDialogFragment() {
        super();
        playbackConfirmed = false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here ensures callback is set whenever the fragment is attached, so onDismiss
        // needs no further type check.
        if (context instanceof ConfirmPlaybackCallback == false) {
            throw new RuntimeException("ICallback should be implemented.");
        }

        callback = (ConfirmPlaybackCallback) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
        dlgBuilder.setMessage("Continue Playback?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before dismiss, since dismissing leads to onDismiss, which reads
                        // this flag.
                        playbackConfirmed = true;
                        dismiss();
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playbackConfirmed = false;
                        dismiss();
                    }
                });
        return dlgBuilder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (callback != null) {
            callback.onPlaybackConfirmed(playbackConfirmed);
        }
    }

    /**
     * The hosting activity must implement this; it receives true only when Yes was tapped before
     * the dialog closed.
     */
    public interface ConfirmPlaybackCallback {
        void onPlaybackConfirmed(boolean confirmed);
    }
}
