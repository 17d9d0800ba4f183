/*
 * Mutable holder grouping a fragment, a cursor and position, an extra object and a dirty flag. All
 * but the fragment start as null, zero or false.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.database.Cursor;

import com.draratro.drbd.mobile.reader.librarycode.fragments.SonyFragmentInterface;

public class BooksUpdateUIData {
    public SonyFragmentInterface fragment;
    public Cursor cursor = null;
    public int position = 0;
    public Object extra = null;
    public boolean dirty = false;
}
