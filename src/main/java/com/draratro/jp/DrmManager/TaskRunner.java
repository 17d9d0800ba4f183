/*
 * Runs a Callable on one background thread and hands its result to a callback on the Android main
 * thread. Tasks given to the same runner run one at a time, in the order they were submitted,
 * because its executor has a single worker.
 */
package com.draratro.jp.DrmManager;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskRunner {
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so callbacks run on the UI thread whichever thread called
     * executeAsync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<E> {
        void onComplete(E result);
    }

    public <E> void executeAsync(final Callable<E> callable, final Callback<E> callback) {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                E result = null;

                // An exception is printed and swallowed, and the callback still runs with null, so
                // a failure looks the same as a null result.
                try {
                    result = callable.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Copied to a final local so that the posted Runnable can capture it.
                final E finalResult = result;
                TaskRunner.this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onComplete(finalResult);
                    }
                });
            }
        });
    }
}
