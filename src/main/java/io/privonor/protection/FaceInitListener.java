/*
 * Receives the result of the face SDK's initialization: on failure it reports an error through the
 * start listener's reporter and callback, and on success it resumes face verification with the
 * listener's activity and callback.
 */
package io.privonor.protection;

import com.facetec.zoom.sdk.ZoomSDK;

class FaceInitListener extends ZoomSDK.InitializeCallback {
    final FaceVerificationStartListener startListener;
    final int requestCode;

    FaceInitListener(FaceVerificationStartListener startListener, int requestCode) {
        this.startListener = startListener;
        this.requestCode = requestCode;
    }

    @Override
    public void onCompletion(boolean successful) {
        if (!successful) {
            startListener.reporter.report(startListener.callback, new PrivonorProtectionException("failed to initialize the face verification"));
            return;
        }
        // requestCode is only carried through here; resumeFaceVerification passes it to the init
        // callback it creates.
        PrivonorProtectionLibrary.resumeFaceVerification(startListener.activity, startListener.callback, requestCode);
    }
}
