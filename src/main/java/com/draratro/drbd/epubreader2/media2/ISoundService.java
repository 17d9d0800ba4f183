package com.draratro.drbd.epubreader2.media2;

/**
 * The service that plays a book's sound in the background, reached through its media session.
 */
public interface ISoundService {
}
