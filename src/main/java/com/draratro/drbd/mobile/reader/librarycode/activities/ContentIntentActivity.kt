/*
 * Takes an incoming content-scheme intent, resolves it with ContentUriImporter, redirects the same
 * intent object to RouterActivity and then finishes. On legacy storage with a resolved file URI,
 * that URI is forwarded; otherwise the content is imported and the resulting file path is
 * forwarded in the "intent" string extra.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import com.draratro.drbd.reader.android.util.LogAdapter

import app.library.ContentUriImporter

open class ContentIntentActivity : SonyActivity() {

    @Override
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogAdapter.debug("ContentIntentActivity", "onCreate")

        val intent = getIntent()
        val scheme = intent.getScheme()
        val data = intent.getData()
        // Intents with another scheme or no data start nothing and fall straight through to
        // finish.
        if (ContentResolver.SCHEME_CONTENT == scheme && data != null) {

            val importer = ContentUriImporter(this)
            importer.setDataFromUri2(data)
            val fileUri = importer.fileUri
            if (fileUri != null && StorageUtil.isLegacyStorage(this)) {
                // A URI without a scheme travels as its string in the "intent" extra with data
                // cleared; one with a scheme stays as the intent data.
                if (fileUri.scheme == null) {
                    intent.data = null
                    intent.putExtra("intent", fileUri.toString())
                    LogAdapter.debug(
                        "ContentIntentActivity",
                        "Starting RouterActivity with fileData in intent extra: " + fileUri.toString()
                    );

                } else {
                    intent.data = fileUri
                    LogAdapter.debug(
                        "ContentIntentActivity",
                        "Starting RouterActivity with fileData in intent data: " + fileUri.toString()
                    );
                }
                intent.setClass(this, RouterActivity::class.java)
                // NEW_TASK plus CLEAR_TOP brings RouterActivity up in a task and removes
                // activities stacked above an existing instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)

            }
            else {
                // otherwise try to get a file path
                val type = intent.type;

                val filePath = importer.importFromUri(data, type)
                // A null path means the import gave nothing, so RouterActivity is not started.
                if (filePath != null) {
                    intent.data = null
                    intent.putExtra("intent", filePath)
                    intent.setClass(this, RouterActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    startActivity(intent)

                    LogAdapter.debug(
                        "ContentIntentActivity",
                        "Started RouterActivity with filePath: ".plus(filePath)
                    )
                }
            }
        }
        finish()
    }


}
