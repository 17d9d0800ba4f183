package com.draratro.drbd.epubreader2;

import java.util.List;

/**
 * The markups of one book.
 */
public interface IEpubMarkupStore {
    void addMarkup(IEpubMarkup markup);

    void clearMarkupList();

    void delMarkup(IEpubMarkup markup);

    List<IEpubMarkup> getMarkups();

    void saveStore();
}
