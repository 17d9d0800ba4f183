package com.draratro.drbd.epubreader2;

/**
 * What the viewer reports about the book once it is loaded.
 */
public interface IEpubBookInfo {
}
