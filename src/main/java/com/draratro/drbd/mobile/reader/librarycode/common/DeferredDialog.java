package com.draratro.drbd.mobile.reader.librarycode.common;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

/**
 * A dialog asked for while its activity had no window focus, kept with its tag until the
 * activity can show it. One is kept per tag: a set of them holds a tag's first request, and
 * hiding that tag removes it.
 */
public class DeferredDialog {
    public final DialogBuilderFragment fragment;
    public final String tag;

    public DeferredDialog(DialogBuilderFragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    @Override
    public boolean equals(Object other) {
        // Only the tag counts, never the fragment, so a set keeps one entry per tag. A null tag
        // equals only a null tag.
        return other instanceof DeferredDialog && java.util.Objects.equals(tag, ((DeferredDialog) other).tag);
    }

    @Override
    public int hashCode() {
        // Must stay in line with equals: tag only.
        return java.util.Objects.hashCode(tag);
    }
}
