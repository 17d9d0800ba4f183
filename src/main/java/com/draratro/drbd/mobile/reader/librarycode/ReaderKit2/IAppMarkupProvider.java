/*
 * Declares a markup provider contract that inherits the BaseColumns column names and two empty
 * source-retained annotations, MarkupType and UrlType, which do not survive compilation.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.provider.BaseColumns;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * interface for markup content provider
 */
public interface IAppMarkupProvider extends BaseColumns {
    @SuppressWarnings({"InterfaceNeverImplemented", "RedundantSuppression"})
    @Retention(RetentionPolicy.SOURCE)
    @interface MarkupType {
    }

    @SuppressWarnings({"InterfaceNeverImplemented", "RedundantSuppression"})
    @Retention(RetentionPolicy.SOURCE)
    @interface UrlType {
    }
}
