package com.draratro.drbd.reader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.webapi.ReaderStoreEnum;
import com.draratro.drbd.reader.serviceif.IReaderRemoteServiceCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Device activation through the reader service and its DRM bridge: the licence server (the native
 * stand-in) refuses, and the service reports the failed activation to its client.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderServiceActivationTest {

    @Test
    public void activationIsRefusedAndReportedToTheClient() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Set before DRMTools is initialized, so anything read from the application info from then
        // on sees this folder.
        context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        DRMTools.getInstance().initialize(ReaderStoreEnum.JAPAN_ONLINE);
        ReaderService service = Robolectric.buildService(ReaderService.class).create().get();

        final LinkedBlockingQueue<Map> results = new LinkedBlockingQueue<Map>();
        service.binder.registerCallback(new IReaderRemoteServiceCallback.Stub() {
            @Override
            public void updateChange(int taskType, Map value) {
                // Only task type 1, the type requested below, is collected; other updates from the
                // service are dropped.
                if (taskType == 1) {
                    results.add(value);
                }
            }
        });
        Map<String, String> request = new HashMap<String, String>();
        request.put("DRM", "MARLIN");
        request.put("serviceID", "reader");
        request.put("actionTokenUrl", "https://127.0.0.1:18080/webapi/mbbs/at");
        service.binder.requestService(1, request);

        Map result = null;
        // At most 100 rounds of about 100 ms. Each round idles the main looper so work posted to
        // it runs, and the loop ends as soon as a result arrives.
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result);
        // The map must hold the Boolean object FALSE under "Result".
        assertEquals(Boolean.FALSE, result.get("Result"));
    }
}
