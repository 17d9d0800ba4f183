/*
 * Lets the legal pager adapter ask each page for its tab title, given a Context.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.content.Context;

public abstract interface LegalFragmentInterface
{
  public abstract String getTitle(Context paramContext);
}
