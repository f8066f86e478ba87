/*
 * Finishes init after a device create or update answer. A response with a non-empty uuid is
 * committed to the privonor-protection preferences and added to the tracker. It is then tracked as
 * the event name plus _finished, after which the SDK is marked initialized and the app's init
 * callback is told. Any failure is tracked as the event name plus _error, reported to the app
 * wrapped as an init error, and clears the initializing flag.
 */
package io.privonor.protection;

import android.content.Context;

import org.json.JSONObject;

/** Ends init after the device create request: stores the uuid, or reports the error. */
class CreateCallback extends ApiClient.JsonResponseHandler {
    private final EventTracker tracker;
    private final Context context;
    private final String event;

    CreateCallback(EventTracker tracker, Context context) {
        this(tracker, context, "create");
    }

    /**
     * The event name prefixes both tracked events, so create gives create_finished and
     * create_error.
     */
    CreateCallback(EventTracker tracker, Context context, String event) {
        this.tracker = tracker;
        this.context = context;
        this.event = event;
    }

    @Override
    void onResponse(JSONObject response) {
        // optString returns an empty string for a missing key, so a missing uuid and an empty one
        // both become errors.
        String uuid = response.optString("uuid");
        if (uuid.isEmpty()) {
            onError(new PrivonorProtectionException("no uuid in the " + event + " answer"));
            return;
        }
        // commit writes synchronously, so the uuid and the finished flag are on disk before the
        // SDK is marked initialized and the app's callback runs.
        context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).edit()
                .putString("uuid", uuid)
                .putBoolean("create-finished", true)
                .commit();
        tracker.put("uuid", uuid);
        PrivonorProtectionLibrary.apiClient.trackEvent(event + "_finished", tracker);
        PrivonorProtectionLibrary.onSdkInitialized(context);
        if (PrivonorProtectionLibrary.initCallback != null) {
            PrivonorProtectionLibrary.initCallback.onFinished();
        }
    }

    @Override
    void onError(Exception e) {
        PrivonorProtectionLibrary.apiClient.trackError(event + "_error", tracker, e);
        if (PrivonorProtectionLibrary.initCallback != null) {
            PrivonorProtectionLibrary.initCallback.onError(new PrivonorProtectionException("Init error", e));
        }
        // Reset on failure, after the app has been told, so init is no longer flagged as running.
        PrivonorProtectionLibrary.initializing = false;
    }
}
