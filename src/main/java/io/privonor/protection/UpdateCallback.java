/*
 * Reuses CreateCallback's handling with update as the event prefix, giving update_finished and
 * update_error.
 */
package io.privonor.protection;

import android.content.Context;

/** Ends init after the device update request, as CreateCallback does after create. */
class UpdateCallback extends CreateCallback {
    UpdateCallback(EventTracker tracker, Context context) {
        super(tracker, context, "update");
    }
}
