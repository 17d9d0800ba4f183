/*
 * Captures a progress dialog and a message at construction and sets that message on the dialog
 * when run, so the update can be queued as a Runnable.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.app.ProgressDialog;

/**
 * Sets a message on a progress dialog.
 */
class BookDbOperationClosure2 implements Runnable {
    public final ProgressDialog dialog;
    public final String message;

    public BookDbOperationClosure2(ProgressDialog progressDialog, String message) {
        dialog = progressDialog;
        this.message = message;
    }

    @Override
    public void run() {
        dialog.setMessage(message);
    }
}
