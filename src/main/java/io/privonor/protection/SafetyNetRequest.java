/*
 * Runs a SafetyNet attestation in two asynchronous stages. start checks Play Services, picks the
 * nonce and reads the API key from the manifest, then hands the nonce and key to the SafetyNet
 * client. onScheduled fires as soon as that call is queued. When Play Services returns a JWS,
 * verify posts it to the server together with the nonce in Base64 and the identity fields. The
 * server's verified flag then decides between onSuccess and onError, and every failure is wrapped
 * in a PrivonorProtectionException.
 */
package io.privonor.protection;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;

/**
 * Asks Play Services for a SafetyNet attestation and has the server verify the JWS that comes
 * back. The API key is the manifest meta-data io.privonor.safetynet.API_KEY.
 */
class SafetyNetRequest {
    static final String API_KEY_META_DATA = "io.privonor.safetynet.API_KEY";

    private final ApiClient apiClient;
    private final RequestParams requestParams;
    private final PrivonorProtectionLibrary.SafetyNetAttestationCallback callback;

    SafetyNetRequest(ApiClient apiClient, RequestParams requestParams, PrivonorProtectionLibrary.SafetyNetAttestationCallback callback) {
        this.apiClient = apiClient;
        this.requestParams = requestParams;
        this.callback = callback;
    }

    void start(Context context, String nonce) {
        // Without a working Play Services install the flow stops here, and no other callback
        // follows.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            callback.onPlayServicesNotAvailable();
            return;
        }
        byte[] nonceBytes;
        if (nonce != null) {
            // getBytes with no charset uses the platform default, which on Android is UTF-8.
            nonceBytes = nonce.getBytes();
        } else {
            // With no caller nonce, 24 bytes are drawn from SecureRandom, so each attestation gets
            // a fresh nonce.
            nonceBytes = new byte[24];
            new SecureRandom().nextBytes(nonceBytes);
        }
        // NO_WRAP keeps the Base64 on one line, so 24 bytes become exactly 32 characters with no
        // trailing newline.
        final String sentNonce = Base64.encodeToString(nonceBytes, Base64.NO_WRAP);
        String apiKey;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data block or key leaves the API key null, and attest is still called
            // with it.
            apiKey = info.metaData == null ? null : info.metaData.getString(API_KEY_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            apiKey = null;
        }
        // The raw nonce bytes go to SafetyNet, while the server later receives their Base64 form
        // captured in sentNonce.
        SafetyNet.getClient(context).attest(nonceBytes, apiKey)
                .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse response) {
                        verify(response.getJwsResult(), sentNonce);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onError(new PrivonorProtectionException("SafetyNet attestation error", e));
                    }
                });
        // Called right after the task is queued, so it comes before onSuccess or onError and does
        // not mean the attestation passed.
        callback.onScheduled();
    }

    private void verify(String jws, String nonce) {
        String body;
        try {
            // Reuses the identity fields and adds the JWS together with the nonce as it was sent.
            body = RequestBodyFactory.createFaceVerificationBody(requestParams).put("jws", jws).put("nonce", nonce).toString();
        } catch (JSONException e) {
            callback.onError(new PrivonorProtectionException("SafetyNet body error", e));
            return;
        }
        apiClient.requestSafetyNetVerification(body, new ApiClient.JsonResponseHandler() {
            @Override
            void onResponse(JSONObject response) {
                // optBoolean is false when the key is missing, so an answer without verified
                // counts as a failed attestation.
                if (response.optBoolean("verified")) {
                    callback.onSuccess();
                } else {
                    callback.onError(new PrivonorProtectionException("SafetyNet attestation not verified"));
                }
            }

            @Override
            void onError(Exception e) {
                callback.onError(new PrivonorProtectionException("SafetyNet verification error", e));
            }
        });
    }
}
