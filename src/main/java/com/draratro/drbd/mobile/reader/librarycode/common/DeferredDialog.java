package com.draratro.drbd.mobile.reader.librarycode.common;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * A dialog asked for while its activity had no window focus, kept with its tag until the
 * activity can show it.
 */
public class DeferredDialog {
    public final DialogBuilderFragment fragment;
    public final String tag;

    public DeferredDialog(DialogBuilderFragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }
}
