/*
 * Callback pair: one call before a document-tree request runs and one after it with a success
 * flag.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

public interface IRequestOpenDocumentTreeCallback {
    public void onDocumentTreePreExecute();
    public void onDocumentTreePostExecute(final boolean isSuccess);
}
