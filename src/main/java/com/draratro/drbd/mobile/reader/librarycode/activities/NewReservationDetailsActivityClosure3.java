/*
 * Package-private Runnable whose run method ends at once by throwing.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

class NewReservationDetailsActivityClosure3 implements Runnable {
    @Override
    public void run() {
        throw null;
    }
}
