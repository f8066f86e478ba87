/*
 * Runs the blocking advertising id lookup and always calls the callback exactly once. Any
 * exception from the lookup is swallowed and leads to null.
 */
package io.privonor.protection;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/** Gets the Google advertising id off the main thread and hands it on, or null without Play Services. */
class DeviceIdFetcher implements Runnable {
    private final Context context;
    private final DeviceUtils.AdvertisingIdCallback callback;

    DeviceIdFetcher(Context context, DeviceUtils.AdvertisingIdCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        String id = null;
        try {
            id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            // No Play Services or no id: registration goes on without one.
        }
        // Called on whatever thread executes run, not moved to the main thread.
        callback.onAdvertisingId(id);
    }
}
