/*
 * Tests SDK init against the stub server, checking the callback and the stored preferences. The
 * cases are the manifest's permissions, device creation followed by an update that keeps the
 * stored uuid, an update the server refuses, an init rejected while one is running, and a server
 * that is down. After each failure the static initializing flag must be cleared so init can be
 * retried.
 */
package io.privonor.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import com.belmevex.happy.Manifest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitTest extends StubServerTest {

    @Test
    public void manifestDeclaresThePackageAndItsPermissions() throws Exception {
        assertEquals("com.belmevex.happy", context.getPackageName());
        PackageManager pm = context.getPackageManager();
        // C2D_MESSAGE must be signature-protected; for RECEIVE_ADM_MESSAGE the test only needs
        // getPermissionInfo not to throw NameNotFoundException.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, pm.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).protectionLevel);
        pm.getPermissionInfo(Manifest.permission.RECEIVE_ADM_MESSAGE, 0);
    }

    @Test
    public void firstInitCreatesTheDeviceAndALaterOneUpdatesIt() throws Exception {
        assertEquals(Arrays.asList("onFinished"), init());
        SharedPreferences preferences = context.getSharedPreferences("privonor-protection", 0);
        String uuid = preferences.getString("uuid", null);
        assertTrue(preferences.getBoolean("create-finished", false));

        // The second init finds create-finished set, takes the update path, and must keep the same
        // uuid.
        assertEquals(Arrays.asList("onFinished"), init());
        assertEquals(uuid, preferences.getString("uuid", null));
        // Events reach the stub on their own requests, so the test waits for at least four before
        // searching for update_finished with the stored uuid.
        await(() -> server.events.size() >= 4);
        boolean updated = false;
        for (JSONObject event : server.events) {
            updated |= event.optString("name").equals("update_finished") && event.optString("uuid").equals(uuid);
        }
        assertTrue(updated);
    }

    @Test
    public void anUpdateTheServerRefusesEndsInOnError() throws Exception {
        // A uuid the stub never registered, together with create-finished set, sends init down the
        // update path, and the stub answers it with 404.
        context.getSharedPreferences("privonor-protection", 0).edit()
                .putString("uuid", "unknown").putBoolean("create-finished", true).commit();
        List<String> calls = init();
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).startsWith("onError"));
        assertFalse(PrivonorProtectionLibrary.initializing);
    }

    @Test
    public void initWhileInitializingIsRejected() throws Exception {
        // Setting the static flag directly simulates an init in progress; the rejection arrives
        // synchronously, so no await follows.
        PrivonorProtectionLibrary.initializing = true;
        List<String> calls = calls();
        PrivonorProtectionLibrary.init(context, "token", "key", null, recorder(PrivonorProtectionLibrary.Callback.class, calls));
        assertEquals(Arrays.asList("onError: already initializing"), calls);
    }

    @Test
    public void initWithTheServerDownEndsInOnErrorAndCanBeRetried() throws Exception {
        // With the server stopped, the challenge request fails first; initializing must be false
        // afterwards so a later init can run.
        server.stop();
        assertEquals(Arrays.asList("onError: Could not get register challenge"), init());
        assertFalse(PrivonorProtectionLibrary.initializing);
    }
}
