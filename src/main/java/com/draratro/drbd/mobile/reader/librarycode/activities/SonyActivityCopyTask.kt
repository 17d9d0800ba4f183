/*
 * Copies .epub and .mnh files from the top level of a user-chosen document tree into a Reader
 * folder under the app's external files directory, on whatever thread runs it. Each entry of the
 * tree goes through SonyActivity.processAll to the per-file callback, which filters, checks the
 * destination and streams the bytes. When the walk ends or is cancelled, the result is posted to
 * the main thread, where the activity's document-tree callback is told and then cleared along with
 * the cancel flag.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities

import android.os.Handler
import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import com.draratro.drbd.reader.android.util.LogAdapter
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

class SonyActivityCopyTask(
    private val activity: SonyActivity,
    private val document: DocumentFile) : Runnable {
    /**
     * Bound to the main looper at construction, so posted work runs on the UI thread even though
     * run() is on a worker thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private fun isInsideDir(file: File, baseDir: File): Boolean {
        return try {
            // The separator suffix keeps a sibling such as Reader2 from passing the prefix test; a
            // name like ../x.epub canonicalizes to files/x.epub, lacks the files/Reader/ prefix
            // and is rejected. If canonicalPath fails, the file counts as outside.
            file.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }
    override fun run() {
        LogAdapter.debug("SonyActivity", "file copy is started.")
        SonyActivity.processAll(
            document.listFiles(),
            object : SonyActivity.ILambda {
                override fun onProcess(f: DocumentFile) {
                    // size of the document, 0 if it cannot be queried
                    val size = f.length()

                    // Empty entries and those whose length cannot be queried report 0 and are
                    // skipped.
                    if (size > 0) {
                        val fileName = f.name
                        if (fileName != null) {
                            // The suffix test is case-sensitive, so Book.EPUB is not copied.
                            if ((fileName.endsWith(".epub") || fileName.endsWith(".mnh"))) {

                                val appContext = activity.applicationContext

                                var stream: InputStream? = null
                                val fileUri = f.uri
                                val fileName = f.name
                                try {
                                    stream = appContext.contentResolver.openInputStream(fileUri)
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                }

                                // May be null when external storage is unavailable; the file
                                // is skipped then.
                                val dir = appContext.getExternalFilesDir(null)
                                // Each early return closes the stream opened above first, since no
                                // later step will.
                                if (dir == null) {
                                    try {
                                        stream?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                    return
                                }
                                // The destination is Reader/name under the external files
                                // directory; the Reader folder is not created here, and if it is
                                // absent FileOutputStream throws FileNotFoundException, an
                                // IOException caught below.
                                val copyFilePath = dir!!.path + File.separatorChar + "Reader" + File.separatorChar + fileName
                                val copyFile = File(copyFilePath)
                                if (!isInsideDir(copyFile, File(dir!!.path + File.separatorChar + "Reader"))) {
                                    LogAdapter.debug(
                                        "SonyActivity",
                                        "file name=$fileName does not resolve inside the Reader folder. skip file copy."
                                    )
                                    try {
                                        stream?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                    return
                                }
                                // Only the name is compared, so an existing file of that name is
                                // kept and the source is not copied.
                                if (copyFile.exists()) {
                                    LogAdapter.debug(
                                        "SonyActivity",
                                        "file=" + copyFile.absolutePath + " is existed. skip file copy."
                                    )
                                    try {
                                        stream?.close()
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                    }
                                } else {
                                    // When openInputStream failed, stream is null and the read
                                    // fails with an IOException, so the empty file is deleted.
                                    val `in` = BufferedInputStream(stream)
                                    // out stays null if opening the destination fails, so the
                                    // finally closes it only when it was created.
                                    var out: BufferedOutputStream? = null
                                    try {
                                        out = BufferedOutputStream(
                                            FileOutputStream(
                                                copyFilePath, false
                                            )
                                        )
                                        // Copies in 1 MiB chunks until read returns -1 at end of
                                        // stream; a 3 MiB file takes three writes.
                                        val b0 = ByteArray(1048576)
                                        var i: Int = `in`.read(b0)
                                        while (i != -1) {
                                            out.write(b0, 0, i)
                                            i = `in`.read(b0)
                                        }
                                    } catch (e: IOException) {
                                        e.printStackTrace()
                                        // The partial file is removed, because a leftover would
                                        // make the exists check above skip this name on the next
                                        // import.
                                        copyFile.delete()
                                        return
                                    } finally {
                                        try {
                                            `in`.close()
                                            out?.close()
                                        } catch (e: IOException) {
                                            e.printStackTrace()
                                        }
                                    }
                                    LogAdapter.debug(
                                        "SonyActivity",
                                        "file uri=$fileUri -> copied file path=$copyFilePath"
                                    )
                                }
                                LogAdapter.debug(
                                    "SonyActivity",
                                    "file uri=$fileUri -> copied file path=$copyFilePath"
                                )
                            }
                        }
                    }
                }
            })
        // The walk ends either way; the flag only decides which message is logged.
        LogAdapter.debug("SonyActivity", if (SonyActivity.contentImportCanceled)  "file copy is canceled." else "file copy is finished.")

        handler.post(object : Runnable {
            override fun run() {
                val callback = activity.documentTreeCallback
                // If no callback is stored, the cancel flag is left as it is.
                if (callback != null) {
                    callback.onDocumentTreePostExecute(SonyActivity.contentImportCanceled)
                    SonyActivity.contentImportCanceled = false    // reset it
                    activity.documentTreeCallback = null
                }
            }
        })
    }
}
