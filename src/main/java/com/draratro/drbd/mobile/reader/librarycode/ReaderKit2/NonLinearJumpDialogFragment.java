/*
 * Confirmation dialog asking whether to open a non-linear page. The target url travels in the
 * fragment arguments and is read back in onCreate. When OK is tapped, the url is passed to the
 * host reader activity. The host is captured in onAttach only if it implements IReaderActivity;
 * otherwise OK just closes the dialog. The dialog also closes itself whenever the fragment pauses.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.draratro.drbd.epubreader2.IReaderActivity;

import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class NonLinearJumpDialogFragment extends DialogFragment {

    public IReaderActivity readerActivity;
    public String url;

    /**
     * Storing the url in the arguments bundle rather than only in a field lets it survive the
     * fragment being recreated.
     */
    public static NonLinearJumpDialogFragment newInstance(String url) {
        NonLinearJumpDialogFragment fragment = new NonLinearJumpDialogFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(context instanceof IReaderActivity) {
            this.readerActivity = (IReaderActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            url = getArguments().getString("url");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity());

        d.setContentView(LayoutIds.fragment_jump_dialog);
        // The window is made not focusable, so it does not take key focus from the reader behind
        // it, and the screen is kept on while it shows.
        d.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        View msg = d.findViewById(ViewIds.message);
        if(msg instanceof TextView) {
            TextView tv = (TextView) msg;
            tv.setText(ResourceIds.open_nonlinear_page);
        }
        View destUrl = d.findViewById(ViewIds.dest_url);
        // INVISIBLE rather than GONE keeps the url view's space in the layout while hiding its
        // text.
        if(destUrl instanceof TextView) {
            ((TextView)destUrl).setVisibility(View.INVISIBLE);
        }

        View ok = d.findViewById(ViewIds.ok);
        if(ok instanceof Button) {
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // readerActivity is null when the host does not implement IReaderActivity; the
                    // dialog still dismisses.
                    if(readerActivity != null) {
                        readerActivity.showNonLinearLink(true, url);
                    }
                    dismiss();
                }
            });
        }

        View cancel = d.findViewById(ViewIds.cancel);
        if(cancel instanceof Button) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }


        // Resize
        int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
        // The width is 80% of the screen width, truncated to an int; for example, 1080 px gives
        // 864 px, while the height stays as the layout sets it.
        WindowManager.LayoutParams params = d.getWindow().getAttributes();
        params.width = w;
        d.getWindow().setAttributes(params);
        d.getWindow().setGravity(Gravity.CENTER);

        return d;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause means the dialog does not remain once the user leaves the screen.
        this.dismiss();
    }
}
