package util;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * A book's viewer preferences packed in one int (Book.user_prefs): six two-bit pairs (0x1/0x2,
 * 0x4/0x8, 0x10/0x20 page direction, 0x40/0x80, 0x100/0x200, 0x400/0x800), where the first bit
 * of a pair, else the second, is the stored choice and neither means none.
 */
public final class UserPrefsUtil {

    /** The defaults of a new or reset book: 0x1, 0x4, left to right (0x10), 0x80. */
    private static final int DEFAULT_USER_PREFS = 149;

    /**
     * Masks of the six two-bit pairs, in the order the class comment lists them.
     */
    private static final int[] PAIRS = {0x3, 0xC, 0x30, 0xC0, 0x300, 0xC00};

    private UserPrefsUtil() {
    }

    /**
     * bookType is not read, so every book type gets the same defaults.
     */
    public static int getDefaultUserPrefs(String bookType) {
        return DEFAULT_USER_PREFS;
    }

    /**
     * Each pair the new value sets replaces the book's; the pairs it leaves empty keep the book's
     * choice.
     */
    public static int mergeUserPrefs(int value, Book book) {
        int merged = book.getUserPrefs();
        for (int pair : PAIRS) {
            // A pair the value leaves at zero is skipped, so the book keeps its choice there. For
            // example, book 149 (0x95) with value 0x20 gives (0x95 & ~0x30) | 0x20 = 0xA5 = 165.
            if ((value & pair) != 0) {
                merged = (merged & ~pair) | (value & pair);
            }
        }
        return merged;
    }
}
