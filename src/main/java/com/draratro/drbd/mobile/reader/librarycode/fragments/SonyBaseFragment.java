/*
 * Base fragment that keeps a typed reference to its host activity, captured in onAttach.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class SonyBaseFragment extends Fragment {

    public AppCompatActivity parentActivity = null;

    public AppCompatActivity getParentActivity() {
        return parentActivity;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host that is not an AppCompatActivity leaves parentActivity unchanged, which is null
        // on a fresh instance.
        if (context instanceof AppCompatActivity) {
            this.parentActivity = (AppCompatActivity) context;
        }
    }

}
