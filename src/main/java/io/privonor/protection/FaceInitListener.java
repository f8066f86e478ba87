package io.privonor.protection;

import com.facetec.zoom.sdk.ZoomSDK;

/**
 * Completion handler for ZoomSDK initialisation. On success it resumes face verification with
 * requestCode; on failure it reports through the start listener's reporter.
 */
class FaceInitListener extends ZoomSDK.InitializeCallback {
    final FaceVerificationStartListener outer;
    final int requestCode;

    FaceInitListener(FaceVerificationStartListener anonymousClass, int requestCode) {
        outer = anonymousClass;
        this.requestCode = requestCode;
    }

    @Override
    public void onCompletion(boolean successful) {
        if (!successful) {
            outer.reporter.report(outer.callback, new PrivonorProtectionException("failed to initialize the face verification"));
            return;
        }
        PrivonorProtectionLibrary.resumeFaceVerification(outer.activity, outer.callback, requestCode);
    }
}
