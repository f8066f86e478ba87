/*
 * Builds the starting field set for a flow's tracked events from its RequestParams, plus the
 * device model and SDK level.
 */
package io.privonor.protection;

import android.content.Context;
import android.os.Build;

/** Builds an event tracker holding the request's identity and the device's model and OS level. */
class EventTrackerFactory {
    static EventTracker create(Context context, RequestParams params) {
        EventTracker tracker = new EventTracker();
        // Putting a null value into a JSONObject removes the key, so a missing uuid, advertising
        // id or client user id is simply absent from events.
        tracker.put("uuid", params.uuid);
        tracker.put("appKey", params.appKey);
        tracker.put("advertisingId", params.advertisingId);
        tracker.put("clientUserId", params.clientUserId);
        // Falls back to the context's own package when the params carry none.
        tracker.put("packageName", params.packageName != null ? params.packageName : context.getPackageName());
        tracker.put("model", Build.MODEL);
        tracker.put("sdkInt", Build.VERSION.SDK_INT);
        return tracker;
    }
}
