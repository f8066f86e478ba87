/*
 * An immutable set of identity values. RequestBodyFactory turns it into request fields and
 * EventTrackerFactory into event fields, and a null value leaves that field out.
 */
package io.privonor.protection;

/** The values that identify this device and app in requests and events. */
class RequestParams {
    final String uuid;
    final String appKey;
    final String advertisingId;
    final String clientUserId;
    final String packageName;

    RequestParams(String uuid, String appKey, String advertisingId, String clientUserId, String packageName) {
        this.uuid = uuid;
        this.appKey = appKey;
        this.advertisingId = advertisingId;
        this.clientUserId = clientUserId;
        this.packageName = packageName;
    }
}
