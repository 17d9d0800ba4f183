package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;

import com.draratro.drbd.reader.android.util.LogAdapter;

/** Hands the storage mount, unmount, bad-removal and share broadcasts to ExtraStorageEventWorker. */
public class ExtraStorageEventReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogAdapter.debug("ExtraStorageEventReceiver", "onReceive: " + intent);
        // Work is queued instead of done here because onReceive runs on the main thread. Only the
        // action and the data string are passed on.
        WorkManager.getInstance(context).enqueue(ExtraStorageEventWorker.buildRequest(intent.getAction(), intent.getDataString()));
    }
}
