/*
 * Runs the scan stage of face verification. When the init answer holds a session id, a UI-less
 * ScanFragment is added and starts the ZoomSDK scan intent, so the scan's result comes back
 * through the fragment to onScanResult. A captured face map is sent with the session id as a face
 * result request, and the result string is mapped to one of the app's callbacks. Every ending goes
 * through finish, which tracks an event, removes the fragment and unloads ZoomSDK.
 */
package io.privonor.protection;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facetec.zoom.sdk.ZoomSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listener of the face verification init request: starts the scan of the opened session from a
 * headless fragment, sends its face map to the server and ends in the app's callback.
 */
class FaceVerificationInitCallback extends ApiClient.JsonResponseHandler {
    /**
     * The tag under which the fragment is added and by which finish finds it again to remove it.
     */
    static final String FRAGMENT_TAG = "privonor-face-scan";

    /**
     * The request code the scan is started with. ScanFragment ignores results that carry any other
     * code.
     */
    private final int reqCode;
    private final RequestParams requestParams;
    private final PrivonorProtectionLibrary.FaceVerificationCallback callback;
    private final Activity activity;
    private final EventTracker eventTracker;
    private final FaceVerificationErrorReporter errorReporter;
    /**
     * Set from the init answer and reused in the result request, so onScanResult depends on
     * onResponse having run first.
     */
    private String sessionId;

    FaceVerificationInitCallback(int reqCode, RequestParams requestParams, PrivonorProtectionLibrary.FaceVerificationCallback callback,
                                 Activity activity, EventTracker eventTracker, FaceVerificationErrorReporter errorReporter) {
        this.reqCode = reqCode;
        this.requestParams = requestParams;
        this.callback = callback;
        this.activity = activity;
        this.eventTracker = eventTracker;
        this.errorReporter = errorReporter;
    }

    /** Receives the scan's result; the SDK has no call through which the app could hand it on. */
    public static class ScanFragment extends Fragment {
        /**
         * Set before the scan starts. A fragment that the system recreates from saved state has no
         * owner, so its results are dropped.
         */
        FaceVerificationInitCallback owner;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (owner != null && requestCode == owner.reqCode) {
                owner.onScanResult(resultCode, data);
            }
        }
    }

    @Override
    void onResponse(JSONObject response) {
        // optString yields an empty string when the key is absent, which the check below treats as
        // a failed init.
        sessionId = response.optString("sessionId");
        if (sessionId.isEmpty()) {
            onError(new PrivonorProtectionException("no face verification session"));
            return;
        }
        ScanFragment fragment = new ScanFragment();
        fragment.owner = this;
        // commitNow attaches the fragment synchronously, because startActivityForResult throws on
        // a fragment not yet attached to its activity.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitNow();
        // Started from the fragment rather than the activity so that the result arrives in
        // ScanFragment.onActivityResult.
        fragment.startActivityForResult(ZoomSDK.createScanIntent(activity, sessionId), reqCode);
    }

    @Override
    void onError(Exception e) {
        // finish runs before the report, so the fragment and ZoomSDK are released before app code
        // sees the error.
        finish("passport_verification_error");
        errorReporter.report(callback, new PrivonorProtectionException("face verification error", e));
    }

    void onScanResult(int resultCode, Intent data) {
        // A null intent counts the same as a missing face map.
        String faceMap = data == null ? null : data.getStringExtra(ZoomSDK.EXTRA_FACE_MAP);
        // Any result code other than RESULT_OK, or a missing face map, ends as a cancel rather
        // than an error.
        if (resultCode != Activity.RESULT_OK || faceMap == null) {
            finish("passport_verification_cancelled");
            callback.onCancel();
            return;
        }
        String body;
        try {
            // Starts from the common identity fields and adds the session id and the scanned face
            // map.
            body = RequestBodyFactory.createFaceVerificationBody(requestParams)
                    .put("sessionId", sessionId).put("faceMap", faceMap).toString();
        } catch (JSONException e) {
            onError(e);
            return;
        }
        PrivonorProtectionLibrary.apiClient.requestFaceVerificationResult(body, new ApiClient.JsonResponseHandler() {
            @Override
            void onResponse(JSONObject response) {
                String result = response.optString("result");
                // The tracked event carries the server's result, for example
                // passport_verification_verified. A missing result gives passport_verification_
                // and an unknown one its own name; either is tracked before being reported as an
                // error.
                finish("passport_verification_" + result);
                switch (result) {
                    case "verified":
                        callback.onSuccess();
                        break;
                    case "pendingReview":
                        callback.onPendingReview();
                        break;
                    case "livenessFailed":
                        callback.onLivenessCheckFailed();
                        break;
                    case "maxAttemptsReached":
                        callback.onMaxAttemptsReached();
                        break;
                    default:
                        errorReporter.report(callback, new PrivonorProtectionException("invalid face verification result"));
                }
            }

            @Override
            void onError(Exception e) {
                // Routes failures of the result request through the outer onError, so they are
                // tracked and cleaned up the same way as init failures.
                FaceVerificationInitCallback.this.onError(e);
            }
        });
    }

    /** Tracks the outcome, removes the scan fragment and unloads ZoomSDK. */
    private void finish(String event) {
        PrivonorProtectionLibrary.apiClient.trackEvent(event, eventTracker);
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Skipped while the activity is finishing. commitAllowingStateLoss lets the removal go
        // through even after the activity has saved its state.
        if (fragment != null && !activity.isFinishing()) {
            activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        // Reached on every ending: success, cancel, server result and error.
        ZoomSDK.unload();
    }
}
