/*
 * Wraps one JSONObject of event fields that callers fill through put across several steps.
 * ApiClient copies it when sending an event.
 */
package io.privonor.protection;

import org.json.JSONException;
import org.json.JSONObject;

/** The fields that a tracked event sends. */
class EventTracker {
    final JSONObject fields = new JSONObject();

    void put(String key, Object value) {
        try {
            fields.put(key, value);
        } catch (JSONException ignored) {
            // Only a non-finite number is refused; it is left out.
        }
    }
}
