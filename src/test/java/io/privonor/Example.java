/*
 * Runs the SDK end to end under Robolectric against a StubServer on a free port and prints every
 * callback. The steps are init, a phone check and a verify using the code the stub recorded, face
 * status, and a scan answered with a face map, followed by a SafetyNet request and the
 * pre-installed apps upload. Each step waits through waitForAnswer, which watches a shared counter
 * that every printing proxy increments, so the steps run strictly one after another.
 */
package io.privonor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facetec.zoom.sdk.ZoomSDK;

import io.privonor.protection.PrivonorProtectionLibrary;
import io.privonor.protection.PrivonorProtectionLibrary.Callback;
import io.privonor.protection.PrivonorProtectionLibrary.FaceVerificationCallback;
import io.privonor.protection.PrivonorProtectionLibrary.FaceVerificationStatusCallback;
import io.privonor.protection.PrivonorProtectionLibrary.PhoneVerificationCheckCallback;
import io.privonor.protection.PrivonorProtectionLibrary.PhoneVerificationStatusCallback;
import io.privonor.protection.PrivonorProtectionLibrary.PhoneVerificationVerifyCallback;
import io.privonor.protection.PrivonorProtectionLibrary.SafetyNetAttestationCallback;
import io.privonor.sdk.CampaignDatabase;
import io.privonor.sdk.PreInstalledApps;
import io.privonor.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;

/**
 * The SDK used as an app would, against the stub server, printing each callback.
 * Run: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Counts callback calls across all printing proxies; waitForAnswer compares it with the value
     * it had before the call.
     */
    private static int answers;

    /** A callback that prints each call. */
    @SuppressWarnings("unchecked")
    private static <T> T printing(Class<T> type) {
        // A dynamic proxy implements any callback interface. Each method prints its name and first
        // argument, counts one answer, and returns null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            System.out.println(type.getSimpleName() + "." + method.getName() + (args == null ? "" : " " + args[0]));
            answers++;
            return null;
        });
    }

    /** Runs the main looper until the next callback came. */
    private static void waitForAnswer() throws InterruptedException {
        // The wait polls at most 1000 times with 10 ms sleeps, about ten seconds, and returns
        // without failing when nothing came.
        int before = answers;
        for (int i = 0; i < 1000 && answers == before; i++) {
            // Running idle executes the tasks posted to the main looper, where callbacks posted
            // from the SDK's background threads run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and port() reads it back for the base URL
        // property.
        StubServer server = new StubServer(0);
        System.setProperty("privonor.baseUrl", "http://127.0.0.1:" + server.port());
        Context context = RuntimeEnvironment.getApplication();
        // The front camera feature is declared so the face scanner can initialize;
        // FaceVerificationTest shows an error callback without it.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);

        PrivonorProtectionLibrary.setClientUserId("user-1");
        PrivonorProtectionLibrary.init(context, "api-token", "app-key", PrivonorProtectionLibrary.CampaignType.ORGANIC, printing(Callback.class));
        waitForAnswer();
        // The ToS is accepted only after init has answered; the verification calls below otherwise
        // report that the ToS is not accepted.
        PrivonorProtectionLibrary.setTosAccepted(context, true);

        PrivonorProtectionLibrary.phoneVerificationCheck(context, "1701234567", "+49", printing(PhoneVerificationCheckCallback.class));
        waitForAnswer();
        // The stub keeps the last code it sent, keyed by country code followed by number.
        String code = server.sentCodes.get("+491701234567");
        PrivonorProtectionLibrary.phoneVerificationVerify(context, code, printing(PhoneVerificationVerifyCallback.class));
        waitForAnswer();
        PrivonorProtectionLibrary.phoneVerificationStatus(context, printing(PhoneVerificationStatusCallback.class));
        waitForAnswer();

        PrivonorProtectionLibrary.faceVerificationStatus(context, printing(FaceVerificationStatusCallback.class));
        waitForAnswer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivonorProtectionLibrary.faceVerification(activity, printing(FaceVerificationCallback.class));
        // The SDK starts the scan as an activity for result rather than answering a callback, so
        // this loop waits for that start, for about ten seconds at most.
        for (int i = 0; i < 1000 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The device's scanner answers the scan with a face map.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // RESULT_OK with a face map of 16 or more characters is what the stub answers as verified.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ZoomSDK.EXTRA_FACE_MAP, "face-map-of-user-1"));
        waitForAnswer();

        // There is no wait here: SafetyNetTest shows that after init the callback comes at once,
        // as onPlayServicesNotAvailable under Robolectric.
        PrivonorProtectionLibrary.safetyNetAttestation(context, null, printing(SafetyNetAttestationCallback.class));

        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.puzzle";
        game.firstInstallTime = System.currentTimeMillis();
        // Installing the package in the shadow package manager makes it appear in
        // getInstalledPackages, so the upload carries it to the stub's catalog lookup.
        shadowOf(context.getPackageManager()).installPackage(game);
        PreInstalledApps.load(context, "api-token", printing(io.privonor.sdk.TimeUtils.ResponseListener.class));
        waitForAnswer();
        // findCampaign reads what PreInstalledAppsResponse stored; it gives null for a package
        // whose answer had no reward array, which would make getTitle throw here.
        System.out.println("stored campaign: " + CampaignDatabase.instance.findCampaign(context, "com.example.puzzle").getTitle());
        server.stop();
    }
}
