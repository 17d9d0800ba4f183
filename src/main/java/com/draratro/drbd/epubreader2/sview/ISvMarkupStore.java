/*
 * An EPUB markup store that can also mark, unmark and query a spine.
 */
package com.draratro.drbd.epubreader2.sview;

import com.draratro.drbd.epubreader2.IEpubMarkupStore;
import com.draratro.drbd.epubreader2.opf.ISpine;

public interface ISvMarkupStore extends IEpubMarkupStore {
    void mark(ISpine spine, boolean mark);

    boolean isMarked(ISpine spine);
}
