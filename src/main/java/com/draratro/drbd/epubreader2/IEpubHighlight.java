package com.draratro.drbd.epubreader2;

/**
 * A highlight: the text between a start and an end CFI.
 */
public interface IEpubHighlight extends IEpubMarkup {
}
