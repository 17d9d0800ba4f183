/*
 * Collects page data through add, with separate commit and cleanup steps.
 */
package com.draratro.drbd.epubreader2.sview2;

public interface ISpreadPageSet {
    void add( ISv2PageData pageData );
    void cleanup();
    void commit();
}
