/*
 * Tests face verification and its status against the stub server, recording callback names. A scan
 * is simulated by answering the activity the SDK starts for result, either with a face map or with
 * a cancel. The cases are success followed by already verified, a cancel, a failed liveness check,
 * a missing front camera, and the init and ToS guards.
 */
package io.privonor.protection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facetec.zoom.sdk.ZoomSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FaceVerificationTest extends StubServerTest {

    private Activity activity;

    private List<String> status() throws Exception {
        List<String> calls = calls();
        PrivonorProtectionLibrary.faceVerificationStatus(context, recorder(PrivonorProtectionLibrary.FaceVerificationStatusCallback.class, calls));
        await(() -> !calls.isEmpty());
        return calls;
    }

    /** Starts face verification and answers its scan as the device would, with faceMap or, if null, a cancel. */
    private List<String> verify(String faceMap) throws Exception {
        // A new activity is built for every call, because the scan is started from it and its
        // shadow holds only that start.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = calls();
        PrivonorProtectionLibrary.faceVerification(activity, recorder(PrivonorProtectionLibrary.FaceVerificationCallback.class, calls));
        ShadowActivity shadow = shadowOf(activity);
        // The SDK may answer at once without starting a scan (not initialized, no ToS, scanner
        // failure), so either outcome ends the wait.
        await(() -> !calls.isEmpty() || shadow.peekNextStartedActivityForResult() != null);
        if (calls.isEmpty()) {
            Intent scan = shadow.getNextStartedActivityForResult().intent;
            assertEquals(ZoomSDK.ACTION_SCAN, scan.getAction());
            // A null face map stands for a cancelled scan and is sent as RESULT_CANCELED; any
            // other value is sent as RESULT_OK with the map attached.
            shadow.receiveResult(scan, faceMap == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                    new Intent().putExtra(ZoomSDK.EXTRA_FACE_MAP, faceMap));
            await(() -> !calls.isEmpty());
        }
        return calls;
    }

    private void initWithCamera() throws Exception {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        init();
        PrivonorProtectionLibrary.setTosAccepted(context, true);
    }

    @Test
    public void aScanWithAFaceMapVerifiesTheFace() throws Exception {
        initWithCamera();
        assertEquals(Arrays.asList("onSuccess"), verify("face-map-of-a-real-person"));
        assertEquals(Arrays.asList("onVerified"), status());
        // The same face map on the same device is verified first and then reported as already
        // verified on the second try.
        assertEquals(Arrays.asList("onAlreadyVerified"), verify("face-map-of-a-real-person"));
    }

    @Test
    public void statusOfANewDeviceIsNotVerified() throws Exception {
        initWithCamera();
        assertEquals(Arrays.asList("onNotVerified"), status());
    }

    @Test
    public void cancelledScanAndFailedLiveness() throws Exception {
        initWithCamera();
        assertEquals(Arrays.asList("onCancel"), verify(null));
        // The string short has 5 characters, under the stub's 16, so liveness fails; it also uses
        // one of the stub's three attempts.
        assertEquals(Arrays.asList("onLivenessCheckFailed"), verify("short"));
    }

    @Test
    public void withoutAFrontCameraTheScannerFailsToInitialize() throws Exception {
        // Init here runs without the front camera feature, so the scanner fails to initialize and
        // the error arrives before any scan starts.
        init();
        PrivonorProtectionLibrary.setTosAccepted(context, true);
        assertEquals(Arrays.asList("onError: failed to initialize the face verification"), verify("face-map-of-a-real-person"));
    }

    @Test
    public void notInitializedAndTosNotAccepted() throws Exception {
        assertEquals(Arrays.asList("onNotInitialized"), verify("face-map-of-a-real-person"));
        assertEquals(Arrays.asList("onNotInitialized"), status());
        init();
        assertEquals(Arrays.asList("onTosIsNotAccepted"), verify("face-map-of-a-real-person"));
        assertEquals(Arrays.asList("onTosIsNotAccepted"), status());
    }
}
