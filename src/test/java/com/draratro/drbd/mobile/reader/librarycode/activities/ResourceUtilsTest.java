/*
 * This test checks that closeQuietly, given an executor, lets the queued task finish and shuts the
 * executor down. isTerminated is true straight after the call, so the call waits until the
 * shutdown completes rather than only starting it.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

/** The cleanup helper a caller hands its executor to. */
public class ResourceUtilsTest {

    @Test
    public void closeQuietlyShutsDownAnExecutorAfterItsLastTask() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // An array holds the flag because the lambda cannot assign to a local variable.
        final boolean[] ran = {false};
        executor.execute(() -> ran[0] = true);

        ResourceUtils.closeQuietly(executor);

        assertTrue(executor.isTerminated());
        assertTrue("the queued task still ran", ran[0]);
    }
}
