/*
 * Stand-in for the face scanner SDK, which no registry serves: only the members that the project
 * calls. It scans nothing itself; the scan is an activity started for a result, answered by the
 * device's scanner, or under Robolectric by the test or the example.
 */
package com.facetec.zoom.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ZoomSDK {

    /** The action of the intent that starts a face scan. */
    public static final String ACTION_SCAN = "com.facetec.zoom.sdk.SCAN";
    /** The extra of the scan's intent that names the verification session. */
    public static final String EXTRA_SESSION_ID = "com.facetec.zoom.sdk.SESSION_ID";
    /** The result extra that carries the scan's face map. */
    public static final String EXTRA_FACE_MAP = "com.facetec.zoom.sdk.FACE_MAP";

    private ZoomSDK() {
    }

    /** Told whether initialisation succeeded. */
    public abstract static class InitializeCallback {
        public abstract void onCompletion(boolean successful);
    }

    /** Completes with true where the device has a front camera, else with false. */
    public static void initialize(Context context, InitializeCallback callback) {
        callback.onCompletion(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
    }

    /** Frees the scanner; the stand-in holds nothing. */
    public static void unload() {
    }

    /** The intent that starts a face scan for the given session, to be started for a result. */
    public static Intent createScanIntent(Context context, String sessionId) {
        return new Intent(ACTION_SCAN).putExtra(EXTRA_SESSION_ID, sessionId);
    }
}
