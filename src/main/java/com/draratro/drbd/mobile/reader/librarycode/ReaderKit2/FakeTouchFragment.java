package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The utility fragment shown while the search box has the keyboard: an empty, transparent view
 * that takes the reading overlay's place in the utility container, so the overlay is closed while
 * the user types.
 */
public class FakeTouchFragment extends Fragment {

    public static FakeTouchFragment newInstance() {
        return new FakeTouchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare View draws nothing, so the container shows empty. MATCH_PARENT in both directions
        // makes it take the whole space the overlay had.
        View layer = new View(inflater.getContext());
        layer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }
}
