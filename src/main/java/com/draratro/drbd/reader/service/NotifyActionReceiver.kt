/*
 * Hands broadcasts that carry a data URI off to background work. The intent's action, its URI as a
 * string and an optional "filepath" extra are packed into a request by
 * NotifyActionWorker.buildRequest and enqueued with WorkManager. Intents without data are logged
 * and dropped.
 */
package com.draratro.drbd.reader.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.draratro.drbd.reader.android.util.LogAdapter
import androidx.work.WorkManager

class NotifyActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        LogAdapter.debug(TAG, "onReceive: $intent, ${intent.extras}")

        val eventUri = intent.data
        if (eventUri != null) {
            val action: String? = intent.action
            val uri = eventUri.toString()
            // This is null when the intent has no extras or lacks the key; buildRequest receives
            // the null as is.
            val filepath: String? = intent.extras?.getString("filepath")
            LogAdapter.debug(TAG, "onReceive: action=$action , uri=$uri , filepath=$filepath")

            val request = NotifyActionWorker.buildRequest(action, uri, filepath)
            WorkManager.getInstance(context).enqueue(request)
        }
    }

    companion object {
        val TAG: String = NotifyActionReceiver::class.java.simpleName
    }
}
