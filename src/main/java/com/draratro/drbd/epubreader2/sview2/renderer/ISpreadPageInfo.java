/*
 * Describes one displayed spread: single or double view, which sides hold pages, content
 * direction, bookmark sides, and the lower and higher page numbers with their CFI step strings.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISpreadPageInfo {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
    }
    /**
     * Values returned by getViewType.
     */
    public static final int SINGLE = 0;
    public static final int DOUBLE = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PageLocation {
    }
    public static final int kCenter = 0;
    public static final int kLeftOnly = 1;
    public static final int kRightOnly = 2;
    /**
     * kBoth's value 3 equals kLeftOnly | kRightOnly (1 | 2).
     */
    public static final int kBoth = 3;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentDirection {
    }
    /**
     * Values returned by getContentDirection.
     */
    public static final int kLTR = 0;
    public static final int kRTL = 1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface BookmarkPosition {
    }
    public static final int kBookmarkNone = 0;
    public static final int kBookmarkLeft = 1;
    public static final int kBookmarkRight = 2;
    /**
     * kBookmarkBoth's value 3 likewise equals kBookmarkLeft | kBookmarkRight (1 | 2).
     */
    public static final int kBookmarkBoth = 3;

    int getViewType();
    int getPageLocation();
    boolean isFirstPage();
    boolean isLastPage();
    boolean hasAudioControl();
    int getContentDirection();
    int getBookmarkPosition();
    int getLowerPageNumber();
    String getLowerCfiStep();
    int getHigherPageNumber();
    String getHigherCfiStep();
}
