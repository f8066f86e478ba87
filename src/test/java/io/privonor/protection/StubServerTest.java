/*
 * Base of the protection tests. Before each test it starts a StubServer on a free port, points the
 * SDK's base URL property at it, and resets the library's static fields by reflection so that no
 * state carries over between tests. After each test it stops the server. Its helpers make callback
 * proxies that record each call into a list, and a wait that runs the main looper until a
 * condition holds.
 */
package io.privonor.protection;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import io.privonor.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Starts the stub server, points the SDK at it and clears the SDK's static state. */
abstract class StubServerTest {
    StubServer server;
    Context context;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        System.setProperty(ApiClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.port());
        context = RuntimeEnvironment.getApplication();
        // The names must match static fields of PrivonorProtectionLibrary; if one is renamed,
        // getDeclaredField throws and every test fails in setup.
        for (String name : new String[]{"initialized", "initializing", "pendingSafetyNetRequest", "advertisingId", "initCallback"}) {
            Field field = PrivonorProtectionLibrary.class.getDeclaredField(name);
            field.setAccessible(true);
            // Boolean fields get false and every other field gets null; a field of another
            // primitive type would make set throw.
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A callback of the given interface that records each call, with an error's message. */
    @SuppressWarnings("unchecked")
    static <T> T recorder(Class<T> type, List<String> calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // An Exception as the first argument is recorded as name: message, for example
            // onError: not initialized; any other arguments are dropped.
            calls.add(args != null && args[0] instanceof Exception
                    ? method.getName() + ": " + ((Exception) args[0]).getMessage() : method.getName());
            return null;
        });
    }

    static List<String> calls() {
        // A copy-on-write list is used so that calls added on another thread are safely seen by
        // the polling test thread.
        return new CopyOnWriteArrayList<>();
    }

    /** Runs the main looper until done holds, for ten seconds at most. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // fail throws an AssertionError, which ends the loop and the test.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Inits the SDK against the stub server and waits for its end. */
    List<String> init() throws InterruptedException {
        List<String> calls = calls();
        // Init is called with a null campaign type and waits for the first callback.
        PrivonorProtectionLibrary.init(context, "token", "key", null, recorder(PrivonorProtectionLibrary.Callback.class, calls));
        await(() -> !calls.isEmpty());
        return calls;
    }
}
