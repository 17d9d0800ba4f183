package com.draratro.drbd.epubreader2;

/**
 * Opens EPUB packages by content path and shares one open package between its users: every open
 * or lock is matched by one close or unlock.
 */
public interface IEpubPackageManager {
    void close(IEpubPackage ep);

    String getContentPrefix();

    IEpubPackage getEpubPackage(String contentPath);

    String getStatus();

    void lock(IEpubPackage ep);

    /**
     * Each returned package needs its own close, even when it is one already shared.
     */
    IEpubPackage open(String contentPath);

    void save(IEpubPackage ep);

    void unlock(IEpubPackage ep);
}
