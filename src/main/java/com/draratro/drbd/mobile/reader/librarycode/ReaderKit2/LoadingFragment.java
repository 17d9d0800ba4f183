/*
 * Shows a loading screen with a message and, when requested, a page image supplied by the host
 * activity. newInstance stores the message and image flag in arguments, and onCreate copies them
 * into fields. onAttach takes the host as callback if it implements ILoadingFragmentCallback, and
 * onViewCreated fills the views from these.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * Waiting fragment for view in loading epub package
 */
public class LoadingFragment extends Fragment {
    /**
     * Copied from arguments in onCreate; stays null without arguments, which shows empty text.
     */
    public String message;
    /**
     * False by default, so no image is requested unless the arguments ask for one.
     */
    public boolean showImage;

    /**
     * Null when the host does not implement the callback; the image is then skipped.
     */
    public ILoadingFragmentCallback callback;

    public LoadingFragment() {

    }

    public static LoadingFragment newInstance(String message, boolean showImage) {
        LoadingFragment frag = new LoadingFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("showLoadingImage", showImage);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof ILoadingFragmentCallback) {
            callback = (ILoadingFragmentCallback)context;
        }
    }

    //
    // onCreate() is called just after onAttach() -- just before onCreateView()
    //

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the plain constructor has no arguments, and the fields keep their
        // defaults.
        if (getArguments() != null) {
            message = getArguments().getString("message");
            showImage = getArguments().getBoolean("showLoadingImage");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(LayoutIds.fragment_loading, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The image is set only when the flag is on, the layout view is an ImageView, a callback
        // exists and it returns a bitmap that is non-null and not recycled; otherwise the view
        // keeps its layout content.
        if (showImage) {
            View pageImageAsView = view.findViewById(ViewIds.pageImage);
            if (pageImageAsView instanceof ImageView) {
                if (callback != null) {
                    Bitmap pageImage = callback.getLoadingImage();
                    // A recycled bitmap cannot be drawn, so it is skipped.
                    if (pageImage != null && !pageImage.isRecycled()) {
                        ((ImageView)pageImageAsView).setImageBitmap(pageImage);
                    }
                }
            }
        }

        // The message is set only when the layout's view is a TextView.
        View messageAsView = view.findViewById(ViewIds.message);
        if (messageAsView instanceof TextView) {
            ((TextView)messageAsView).setText(message);
        }
    }

    /**
     * callback point, plug into host Activity class
     */
    public interface ILoadingFragmentCallback {
        /**
         * May return null, in which case no image is shown.
         */
        Bitmap getLoadingImage();
    }
}
