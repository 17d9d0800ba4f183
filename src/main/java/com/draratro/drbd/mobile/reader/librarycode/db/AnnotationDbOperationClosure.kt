/*
 * Runnable that sets a progress dialog's message when run, so the update can be handed to
 * whichever thread runs it.
 */
package com.draratro.drbd.mobile.reader.librarycode.db

import android.app.ProgressDialog

internal class AnnotationDbOperationClosure(val progressDialog: ProgressDialog,
                                            val message: String) : Runnable {
    override fun run() {
        progressDialog.setMessage(message)
    }
}
