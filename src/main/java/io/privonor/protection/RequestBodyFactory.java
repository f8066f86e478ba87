/*
 * Assembles every request body from one set of identity fields, uuid, appKey, advertisingId,
 * clientUserId and packageName, as built by createFaceVerificationBody. Device and phone bodies
 * get them through base, which reads the stored uuid from the privonor-protection preferences. The
 * create body then drops the uuid and adds the register payload, and the update body puts the uuid
 * back. Each method returns a new JSONObject, so callers may add fields to it.
 */
package io.privonor.protection;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the JSON bodies of the SDK's requests. */
class RequestBodyFactory {

    /** The fields that every device request carries: the stored uuid and the app's identity. */
    private static JSONObject base(Context context, String appKey, String clientUserId, String advertisingId) throws JSONException {
        // Reads the same preferences file and key that CreateCallback writes. When nothing is
        // stored yet, the fallback string uuid is used.
        RequestParams params = new RequestParams(
                context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid"),
                appKey, advertisingId, clientUserId, context.getPackageName());
        return createFaceVerificationBody(params);
    }

    static JSONObject createDeviceCreateBody(Context context, String appKey, String clientUserId, String advertisingId,
                                             RegisterPayload payload, String campaignType) throws JSONException {
        JSONObject body = base(context, appKey, clientUserId, advertisingId);
        // A create request registers a new device, so no stored uuid is sent.
        body.remove("uuid");
        body.put("challenge", payload.challenge);
        body.put("token", payload.token);
        // The socket names go out as a JSON array, in the same sorted order in which they were
        // hashed into the token.
        body.put("udsNames", new JSONArray(payload.udsNames));
        body.put("campaignType", campaignType);
        return body;
    }

    static JSONObject createDeviceUpdateBody(Context context, String appKey, String clientUserId, String advertisingId,
                                             RegisterPayload payload, String campaignType) throws JSONException {
        JSONObject body = createDeviceCreateBody(context, appKey, clientUserId, advertisingId, payload, campaignType);
        // Re-added after create's removal, read from preferences the same way base reads it.
        body.put("uuid", context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE).getString("uuid", "uuid"));
        return body;
    }

    static JSONObject createPhoneCheckBody(Context context, String appKey, String clientUserId, String advertisingId,
                                           String phoneNumber, String countryCode) throws JSONException {
        // put returns the same object, so the phone fields chain onto the identity fields.
        return base(context, appKey, clientUserId, advertisingId).put("phoneNumber", phoneNumber).put("countryCode", countryCode);
    }

    static JSONObject createPhoneVerifyBody(Context context, String appKey, String clientUserId, String advertisingId,
                                            String verificationCode) throws JSONException {
        return base(context, appKey, clientUserId, advertisingId).put("code", verificationCode);
    }

    static JSONObject createPhoneStatusBody(Context context, String appKey, String clientUserId, String advertisingId) throws JSONException {
        // A status body consists of the identity fields alone.
        return base(context, appKey, clientUserId, advertisingId);
    }

    static JSONObject createFaceVerificationBody(RequestParams params) throws JSONException {
        JSONObject body = new JSONObject();
        // put with a null value removes the key, so absent identity values are missing from the
        // JSON rather than sent as null.
        body.put("uuid", params.uuid);
        body.put("appKey", params.appKey);
        body.put("advertisingId", params.advertisingId);
        body.put("clientUserId", params.clientUserId);
        body.put("packageName", params.packageName);
        return body;
    }
}
