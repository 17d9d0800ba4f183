package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IReaderActivity;

/**
 * extended ReaderActivity interface for Kit usage
 */
public interface IReaderKitActivity extends IReaderActivity {
    // content
    String getContentId();
    /**
     * Content type flags. JumpToDialog reads these to decide how many tabs to show.
     */
    boolean isGeneralViewer();
    boolean isFixedContent();
    boolean isWebtoonContent();     // WebToon(comic)
    boolean isTimeLimitedContent();
    int getTotalPageCounts();

    // current position
    @Nullable
    @Override
    IEpubPageInfo getCurrentPageInfo();
    /**
     * Saves a thumbnail, its file name and the reading position together.
     */
    void saveLastReadingPosition(@NonNull Bitmap thumbnail, @NonNull String imageFileName, @NonNull String readingPosition);

    @Nullable
    String getLastImagePath();
    @Nullable
    String getLastReadingPosition();

    // retrieve the saved page screenshot
    @Nullable
    Bitmap loadSavedPageScreenImage();

    /**
     * Media state is stored and returned as an opaque string.
     */
    @Nullable
    String getMediaStatusData();
    void saveMediaStatus(@NonNull String status);

    // the reader fragment shown, or null while none is attached
    @Nullable
    IEpubReader2 getEpubReader2();
    // opens (true) or closes (false) the jump-to (table of contents) dialog
    void showToc(boolean show);
}
