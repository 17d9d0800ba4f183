package push.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import push.platform.PushPlatform;
import standin.PushHostServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

    private PushHostServer host;

    /**
     * Runs even when the test fails, so the host never outlives its test.
     */
    @After
    public void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * The app's own credentials are hidden and stay undecoded, so the test makes its own:
     * PushCredentials has no other way in than its decoder.
     */
    private static PushCredentials testCredentials() throws Exception {
        Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object unsafe = unsafeField.get(null);
        // allocateInstance creates the object without running any constructor; both fields are
        // then set by reflection.
        PushCredentials credentials = (PushCredentials) unsafe.getClass()
                .getMethod("allocateInstance", Class.class).invoke(unsafe, PushCredentials.class);
        Field sender = PushCredentials.class.getDeclaredField("senderId");
        sender.setAccessible(true);
        sender.set(credentials, "test-sender");
        Field secret = PushCredentials.class.getDeclaredField("secretKey");
        secret.setAccessible(true);
        secret.set(credentials, new PushSecretKey("0f0e0d0c-0b0a-0908-0706-050403020100"));
        return credentials;
    }

    @Test
    public void registerThenUnregisterAreRecordedByTheHost() throws Exception {
        host = PushHostServer.start();
        host.trustFromThisProcess();
        Context context = RuntimeEnvironment.getApplication();
        RegistrationManager manager = new RegistrationManager(context,
                new RegistrationConfig(testCredentials(), host.host(), PushPlatform.GCM));
        // Capacity 2: one result for register and one for unregister.
        final BlockingQueue<RegistrationResult> results = new ArrayBlockingQueue<RegistrationResult>(2);
        RegistrationCallback callback = new RegistrationCallback() {
            @Override
            public void onComplete(RegistrationResult result) {
                results.add(result);
            }
        };

        // A received token starts registration. The result comes through the callback, so the test
        // waits on the queue for up to 20 s.
        new OnTokenReceived(callback, manager).invoke("token-1");

        assertEquals(RegistrationResult.SUCCESS, results.poll(20, TimeUnit.SECONDS));
        assertTrue(host.registeredTokens().contains("token-1"));
        assertEquals("token-1", manager.getRegistrationId());
        List<PushHostServer.Call> calls = host.calls();
        assertEquals("register", calls.get(0).kind);
        // The path carries the platform as gcm and the sender ID as appid.
        assertEquals("/register/nprc/EXAMPLEAPP/gcm?appid=test-sender", calls.get(0).path);

        // runBlocking returns only after the unregister coroutine has finished.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new UnregisterCoroutine(manager, callback, null));

        assertEquals(RegistrationResult.SUCCESS, results.poll(20, TimeUnit.SECONDS));
        assertTrue(host.registeredTokens().isEmpty());
        assertEquals("unregister", host.calls().get(1).kind);
        // Unregistering clears the stored registration ID as well as the host's record.
        assertNull(manager.getRegistrationId());
    }
}
