/*
 * Reads the face status answer and decides whether a new scan is needed. Pending review wins over
 * max attempts, and max attempts wins over already verified. Each of those three outcomes unloads
 * ZoomSDK and calls the matching app callback. Only when all three flags are false is ZoomSDK
 * initialized with a FaceInitListener, which receives this listener and REQUEST_CODE. Failures
 * unload ZoomSDK and go to the reporter.
 */
package io.privonor.protection;

import android.app.Activity;

import com.facetec.zoom.sdk.ZoomSDK;

import org.json.JSONObject;

/**
 * Listener of faceVerification's first status request: ends the flow where the face needs no new
 * scan, otherwise initializes ZoomSDK and goes on in FaceInitListener.
 */
class FaceVerificationStartListener extends ApiClient.JsonResponseHandler {
    /**
     * Passed to FaceInitListener together with this listener when a scan is needed.
     */
    static final int REQUEST_CODE = 4711;

    final Activity activity;
    final FaceVerificationErrorReporter reporter;
    final PrivonorProtectionLibrary.FaceVerificationCallback callback;
    final EventTracker eventTracker;

    FaceVerificationStartListener(Activity activity, FaceVerificationErrorReporter reporter,
                                  PrivonorProtectionLibrary.FaceVerificationCallback callback, EventTracker eventTracker) {
        this.activity = activity;
        this.reporter = reporter;
        this.callback = callback;
        this.eventTracker = eventTracker;
    }

    @Override
    void onResponse(JSONObject response) {
        boolean verified;
        boolean pendingReview;
        boolean maxAttemptsReached;
        // getBoolean throws when a key is missing or can't be read as a boolean, so an incomplete
        // answer becomes an error rather than a silent false.
        try {
            verified = response.getBoolean("verified");
            pendingReview = response.getBoolean("pendingReview");
            maxAttemptsReached = response.getBoolean("maxAttemptsReached");
        } catch (Exception e) {
            onError(e);
            return;
        }
        // The same precedence as faceVerificationStatus.
        if (pendingReview) {
            ZoomSDK.unload();
            callback.onPendingReview();
        } else if (maxAttemptsReached) {
            ZoomSDK.unload();
            callback.onMaxAttemptsReached();
        } else if (verified) {
            ZoomSDK.unload();
            callback.onAlreadyVerified();
        } else {
            ZoomSDK.initialize(activity, new FaceInitListener(this, REQUEST_CODE));
        }
    }

    @Override
    void onError(Exception e) {
        ZoomSDK.unload();
        reporter.report(callback, new PrivonorProtectionException("face verification status error", e));
    }
}
