package com.draratro.drbd.epubreader2;

/**
 * A bookmark: a start CFI and no end.
 */
public class EpubBookmark extends EpubMarkup implements IEpubBookmark {

    private EpubBookmark(String cfi, String text, int pageNumber) {
        // The end CFI is null; the store matches bookmarks by start CFI only.
        super(cfi, null, text, pageNumber);
    }

    public static EpubBookmark newInstance(String cfi, String text, int pageNumber) {
        return new EpubBookmark(cfi, text, pageNumber);
    }
}
