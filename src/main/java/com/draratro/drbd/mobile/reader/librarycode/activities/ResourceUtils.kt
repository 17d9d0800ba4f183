/*
 * Static helpers, exposed to Java through @JvmStatic, for ending a resource's life, throwing on a
 * zero int and verbose logging. closeQuietly tests the argument's type in a fixed order and, for
 * the first match, closes it, shuts it down and waits, recycles it or releases it.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities

import android.content.res.TypedArray
import android.media.MediaMetadataRetriever
import com.draratro.drbd.reader.android.util.LogAdapter
import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

object ResourceUtils {
    /**
     * Closes, shuts down, recycles or releases [closeable] depending on its type.
     * Throws [IllegalArgumentException] for any other type, including null.
     *
     * @param closeable object to close
     */
    @JvmStatic
    fun closeQuietly(closeable: Any?) {
        // AutoCloseable is checked first, so any object implementing it takes this branch even if
        // a later branch would also match.
        if (closeable is AutoCloseable) {
            closeable.close()
        } else if (closeable is ExecutorService) {
            val se = closeable
            // The shared common pool is left untouched; only other executors are shut down and
            // awaited.
            if (se !== ForkJoinPool.commonPool()) {
                var terminated = se.isTerminated
                if (!terminated) {
                    se.shutdown()
                    var interrupted = false
                    // Waits in one-day slices until the executor reports termination, so a slow
                    // shutdown does not end the loop early.
                    while (!terminated) {
                        try {
                            terminated = se.awaitTermination(1, TimeUnit.DAYS)
                        } catch (e: InterruptedException) {
                            // The first interrupt escalates to shutdownNow; later interrupts just
                            // continue waiting.
                            if (!interrupted) {
                                se.shutdownNow()
                                interrupted = true
                            }
                        }
                    }
                    // Restores the thread's interrupt status, which catching InterruptedException
                    // cleared.
                    if (interrupted) {
                        Thread.currentThread().interrupt()
                    }
                }
            }
        } else if (closeable is TypedArray) {
            closeable.recycle()
        } else if (closeable is MediaMetadataRetriever) {
            closeable.release()
        } else {
            throw java.lang.IllegalArgumentException()
        }
    }

    /**
     * Throws a [NullPointerException] whose message is built from [msg] if [object] is 0.
     */
    @JvmStatic
    fun throwNullError(`object`: Int, msg: String?) {
        // Any nonzero value returns with no effect; msg becomes the exception message as given.
        if (`object` == 0) {
            val e = java.lang.NullPointerException(msg)
            throw e
        }
    }

    /**
     * Appends num1 with no separator, so "count: " and 5 log "count: 5" under tag.
     */
    @JvmStatic
    fun logVerbose(message: String, num1: Int, tag: String) {
        val sb = StringBuilder(message)
        sb.append(num1)
        LogAdapter.verbose(tag, sb.toString())
    }


}
