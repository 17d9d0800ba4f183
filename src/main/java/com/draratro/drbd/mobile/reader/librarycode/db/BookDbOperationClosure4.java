/*
 * Stores a progress dialog and message when built and applies the message to the dialog each time
 * run is called, letting the change travel as a Runnable.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.ProgressDialog;

/**
 * Sets a message on a progress dialog.
 */
class BookDbOperationClosure4 implements Runnable {
    public final ProgressDialog dialog;
    public final String message;

    public BookDbOperationClosure4(ProgressDialog progressDialog, String message) {
        dialog = progressDialog;
        this.message = message;
    }

    @Override
    public void run() {
        dialog.setMessage(message);
    }
}
