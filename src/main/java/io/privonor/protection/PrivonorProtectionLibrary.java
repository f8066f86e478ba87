package io.privonor.protection;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facetec.zoom.sdk.ZoomSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for the protection SDK. All state is static, so one configuration exists per
 * process. The phone, face and SafetyNet calls require a finished init and, apart from SafetyNet,
 * an accepted TOS.
 */
public class PrivonorProtectionLibrary {

    private static String appKey;
    private static String advertisingId;
    static ApiClient apiClient;
    private static CampaignType campaignType;
    static Callback initCallback;
   /**
    * Set to true inside init and cleared on every failure path and by onSdkInitialized. While it
    * is true, further init calls are rejected.
    */
   static volatile boolean initializing;
    /**
     * Only onSdkInitialized sets this, and nothing here sets it back to false.
     */
    private static volatile boolean initialized;
    private static String clientUserId;
    private static String packageName;
    /**
     * Holds at most one request. A second call before init replaces the first, and the first
     * request's callback is never invoked.
     */
    private static volatile PendingSafetyNetRequest pendingSafetyNetRequest;

    /**
     * Arguments of a SafetyNet request made before init, replayed by onSdkInitialized.
     */
    private static class PendingSafetyNetRequest {

        PendingSafetyNetRequest(@Nullable String nonce, @NonNull SafetyNetAttestationCallback callback) {
            this.nonce = nonce;
            this.callback = callback;
        }

        private String nonce;
        private SafetyNetAttestationCallback callback;
    }

    /**
     * listener for the faceVerification status method response
     */
    public interface FaceVerificationStatusCallback {
        /**
         * a sign that the device is already verified successfully
         */
        void onVerified();

        /**
         * a sign that the user has reached the max attempts limit
         */
        void onMaxAttemptsReached();

        /**
         * a sign that the verification is not done
         */
        void onNotVerified();

        /**
         * a sign that the SDK was not initialized yet.
         */
        void onNotInitialized();

        /**
         * a sign that the user try to verify the face, but needs a manual check
         */
        void onPendingReview();

        /**
         * a sign that the user did not accept the TOS and prevent verification
         */
        void onTosIsNotAccepted();

        /**
         * a sign that the user get an error
         */
        void onError(Exception e);
    }

    public interface PhoneVerificationVerifyCallback {
        /**
         * called when the verification is done
         */
        void onVerified();

        /**
         * called when the verification code is invalid
         */
        void onInvalidCode();

        /**
         * called when the user have too many verification attempts
         */
        void onTooManyAttempts();

        /**
         * called when the user already reached the maximum amount of allowed devices.
         */
        void onMaxAllowedDevicesReached();

        /**
         * called when an error occurs
         */
        void onError(Exception e);
    }

    public interface PhoneVerificationCheckCallback {
        /**
         * called when the user phone number is valid
         */
        void onSuccess();

        /**
         * called when the user phone number is already verified
         */
        void onAlreadyVerified();

        /**
         * called when the user phone number is already taken by another user
         */
        void onAlreadyTaken();

        /**
         * called when a user reached the maximum attempts for performing this verification
         */
        void onTooManyAttempts();

        /**
         * called when the country code is invalid
         */
        void onInvalidCountryCode();

        /**
         * called when an error occurs
         */
        void onError(Exception e);

    }

    public interface PhoneVerificationStatusCallback {
        /**
         * called when the phone number is verified
         */
        void onVerified();

        /**
         * called when the phone number is not verified
         */
        void onNotVerified();

        /**
         * called when an error occurs
         */
        void onError(Exception e);
    }

    public interface Callback {
        /**
         * Method called when SDK initialization is finished.
         */
        void onFinished();

        /**
         * Method called when an error occurs during SDK initialization.
         *
         * @param e the error
         */
        void onError(Exception e);
    }

    public interface SafetyNetAttestationCallback {
        void onSuccess();

        void onError(Exception e);

        void onPlayServicesNotAvailable();

        void onScheduled();
    }

    /**
     * The string value, not the enum name, is what registerDevice sends in the create and update
     * bodies.
     */
    public enum CampaignType {
        ORGANIC("organic"),
        AFFILIATE("affiliate"),
        INCENT("incent"),
        NETWORK("network"),
        NONE("none");

        /**
         * Read by registerDevice as campaignType.value.
         */
        private String value;

        CampaignType(String value) {
            this.value = value;
        }

    }

    /**
     * Initialize the SDK with an api token and an app key
     *
     * @param context  Activity or Service where you are using this SDK
     * @param apiToken the api token
     * @param appKey   the app key
     */
    public static void init(@NonNull Context context, @NonNull String apiToken, @NonNull String appKey) {
        // Passes no callback, so init failures are not reported to the caller.
        init(context, apiToken, appKey, null, null);
    }

    /**
     * Return the TOS state, as set by {@link #setTosAccepted(Context, boolean)}.
     *
     * @param context Activity or Service where you are using this SDK
     * @return whether or not the user has accepted the TOS
     */
    public static boolean isTosAccepted(@NonNull Context context) {
        // The file name and key must match setTosAccepted. The value is false until the app sets
        // it.
        SharedPreferences preferences = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        return preferences.getBoolean("tos-accepted", false);
    }

    /**
     * Checks if the provided phone number is valid for the verification.
     *
     * @param context            context
     * @param phoneNumber        the user phone number
     * @param countryCode        the phone country code
     * @param checkCallback      listener for the API call response, called either in
     *                           {@link PrivonorProtectionLibrary.PhoneVerificationCheckCallback#onSuccess()} when the phone number is valid or
     *                           {@link PrivonorProtectionLibrary.PhoneVerificationCheckCallback#onError(Exception)} in case of any error.
     */
    public static void phoneVerificationCheck(@NonNull final Context context, @NonNull String phoneNumber, @NonNull String countryCode,
                                              @NonNull final PhoneVerificationCheckCallback checkCallback) {
        // The init check comes before the TOS check. Both failures go to onError, because this
        // callback has no dedicated methods for them.
        if (!initialized) {
            if (checkCallback != null) {
                checkCallback.onError(new PrivonorProtectionException("not initialized"));
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (checkCallback != null) {
                checkCallback.onError(new PrivonorProtectionException("tos not accepted"));
            }
            return;
        }
        try {
            // Only a JSONException from building the body is caught below. Any other exception
            // reaches the caller.
            JSONObject bodyJson = RequestBodyFactory.createPhoneCheckBody(context, appKey, clientUserId, advertisingId, phoneNumber, countryCode);
            apiClient.requestPhoneVerificationCheck(bodyJson.toString(), new ApiClient.JsonResponseHandler() {
                @Override
                void onResponse(JSONObject response) {
                    try {
                        // A missing or non-numeric "code" throws and is reported through the catch
                        // below as a wrapped error.
                        int code = response.getInt("code");
                        switch (code) {
                            // Codes 100 to 105 map to callbacks. 101 has no callback of its own
                            // and goes to onError; any other code is treated as invalid.
                            case 100:
                                if (checkCallback != null) {
                                    checkCallback.onSuccess();
                                }
                                break;
                            case 101:
                                if (checkCallback != null) {
                                    checkCallback.onError(new PrivonorProtectionException("invalid phone number"));
                                }
                                break;
                            case 102:
                                if (checkCallback != null) {
                                    checkCallback.onAlreadyVerified();
                                }
                                break;
                            case 103:
                                if (checkCallback != null) {
                                    checkCallback.onAlreadyTaken();
                                }
                                break;
                            case 104:
                                if (checkCallback != null) {
                                    checkCallback.onTooManyAttempts();
                                }
                                break;
                            case 105:
                                if (checkCallback != null) {
                                    checkCallback.onInvalidCountryCode();
                                }
                                break;
                            default:
                                if (checkCallback != null) {
                                    checkCallback.onError(new PrivonorProtectionException("invalid response code"));
                                }
                                break;
                        }

                    } catch (Exception e) {
                        if (checkCallback != null) {
                            checkCallback.onError(new PrivonorProtectionException("phone verification check error", e));
                        }
                    }
                }

                @Override
                void onError(Exception e) {

                    if (checkCallback != null) {
                        checkCallback.onError(new PrivonorProtectionException("phone verification check error", e));
                    }
                }
            });
        } catch (JSONException e) {
            if (checkCallback != null) {
                checkCallback.onError(new PrivonorProtectionException("phone verification check error", e));
            }
        }
    }

    /**
     * Verifies the code the user received for the phone verification.
     *
     * @param context          context
     * @param verificationCode the verification code entered by the user
     * @param verifyCallback   listener for the API call response, called either in
     *                         {@link PhoneVerificationVerifyCallback#onVerified()} when the phone number is verified or
     *                         {@link PhoneVerificationVerifyCallback#onError(Exception)} in case of any error.
     */
    public static void phoneVerificationVerify(@NonNull Context context, @NonNull String verificationCode,
                                               @NonNull final PhoneVerificationVerifyCallback verifyCallback) {
        if (!initialized) {
            if (verifyCallback != null) {
                verifyCallback.onError(new PrivonorProtectionException("not initialized"));
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (verifyCallback != null) {
                verifyCallback.onError(new PrivonorProtectionException("tos not accepted"));
            }
            return;
        }
        // An empty code is rejected locally, so no request is sent.
        if (verificationCode == null || verificationCode.isEmpty()) {
            if (verifyCallback != null) {
                verifyCallback.onError(new PrivonorProtectionException("empty validation code supplied"));
            }
            return;
        }
        try {
            JSONObject bodyJson = RequestBodyFactory.createPhoneVerifyBody(context, appKey, clientUserId, advertisingId, verificationCode);
            apiClient.requestPhoneVerificationVerify(bodyJson.toString(), new ApiClient.JsonResponseHandler() {
                @Override
                void onResponse(JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        switch (code) {
                            // 200 and 203 are both reported as verified.
                            case 200:
                            case 203:
                                if (verifyCallback != null) {
                                    verifyCallback.onVerified();
                                }
                                break;
                            case 201:
                                if (verifyCallback != null) {
                                    verifyCallback.onInvalidCode();
                                }
                                break;
                            case 202:
                                if (verifyCallback != null) {
                                    verifyCallback.onTooManyAttempts();
                                }
                                break;
                            // 204 means the device limit is reached. 201, 202 and 204 each have a
                            // dedicated callback, so they never reach onError.
                            case 204:
                                if (verifyCallback != null) {
                                    verifyCallback.onMaxAllowedDevicesReached();
                                }
                                break;
                            default:
                                if (verifyCallback != null) {
                                    verifyCallback.onError(new PrivonorProtectionException("invalid response code"));
                                }
                                break;
                        }

                    } catch (Exception e) {
                        if (verifyCallback != null) {
                            verifyCallback.onError(new PrivonorProtectionException("phone verification verify error", e));
                        }
                    }
                }

                @Override
                void onError(Exception e) {
                    if (verifyCallback != null) {
                        verifyCallback.onError(new PrivonorProtectionException("phone verification verify error", e));
                    }
                }
            });
        } catch (JSONException e) {
            if (verifyCallback != null) {
                verifyCallback.onError(new PrivonorProtectionException("phone verification verify error", e));
            }
        }
    }

    /**
     * Checks the phone verification state for the current user
     *
     * @param context        context
     * @param statusCallback listener for the API call response, called either in
     *                       {@link PhoneVerificationStatusCallback#onVerified()} when the phone number is verified or
     *                       {@link PhoneVerificationStatusCallback#onNotVerified()} when the phone number is not verified yet or
     *                       {@link PhoneVerificationStatusCallback#onError(Exception)} in case of any error.
     */
    public static void phoneVerificationStatus(@NonNull Context context, @NonNull final PhoneVerificationStatusCallback statusCallback) {
        if (!initialized) {
            if (statusCallback != null) {
                statusCallback.onError(new PrivonorProtectionException("not initialized"));
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (statusCallback != null) {
                statusCallback.onError(new PrivonorProtectionException("tos not accepted"));
            }
            return;
        }
        try {
            JSONObject bodyJson = RequestBodyFactory.createPhoneStatusBody(context, appKey, clientUserId, advertisingId);
            apiClient.requestPhoneVerificationStatus(bodyJson.toString(), new ApiClient.JsonResponseHandler() {
                @Override
                void onResponse(JSONObject response) {
                    try {
                        // A missing "verified" key is reported as an error, not as not verified.
                        boolean verified = response.getBoolean("verified");
                        if (verified) {
                            if (statusCallback != null) {
                                statusCallback.onVerified();
                            }
                        } else {
                            if (statusCallback != null) {
                                statusCallback.onNotVerified();
                            }
                        }
                    } catch (Exception e) {
                        if (statusCallback != null) {
                            statusCallback.onError(new PrivonorProtectionException("phone verification status error", e));
                        }
                    }
                }

                @Override
                void onError(Exception e) {
                    if (statusCallback != null) {
                        statusCallback.onError(new PrivonorProtectionException("phone verification status error", e));
                    }
                }
            });
        } catch (JSONException e) {
            if (statusCallback != null) {
                statusCallback.onError(new PrivonorProtectionException("phone verification status error", e));
            }
        }
    }

    /**
     * Starts the face verification for the current user
     *
     * @param activity activity where you are using this SDK
     * @param callback listener for the face verification result
     * @throws PrivonorFaceVerificationPluginMissingException if the face verification SDK is not available
     */
    public static void faceVerification(@NonNull Activity activity,
                                        @NonNull FaceVerificationCallback callback) throws PrivonorFaceVerificationPluginMissingException {

        // Probes for the face SDK by name, so that an app built without it gets the checked
        // exception before any ZoomSDK code runs.
        try {
            Class.forName("com.facetec.zoom.sdk.ZoomSDK");
        } catch (ClassNotFoundException e) {
            throw new PrivonorFaceVerificationPluginMissingException();
        }

        FaceVerificationErrorReporter errorReporter = new FaceVerificationErrorReporter();
        // Below KitKat the error goes through the reporter, and ZoomSDK is not unloaded on this
        // path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            errorReporter.report(callback, new PrivonorProtectionException("Unsupported OS Version"));
            return;
        }
        if (!initialized) {
            if (callback != null) {
                callback.onNotInitialized();
            }
            // The face SDK is unloaded on both the not-initialized exit and the TOS exit.
            ZoomSDK.unload();
            return;
        }

        if (!isTosAccepted(activity)) {
            if (callback != null) {
                callback.onTosIsNotAccepted();
            }
            ZoomSDK.unload();
            return;
        }

        SharedPreferences preferences = activity.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        // Before a uuid is stored, the literal "uuid" is sent instead.
        String uuid = preferences.getString("uuid", "uuid");
        RequestParams params = new RequestParams(uuid, appKey, advertisingId, clientUserId, packageName);
        EventTracker eventTracker = EventTrackerFactory.create(activity, params);
        // The start event is tracked before the body is built, so it is sent even if building the
        // body fails.
        apiClient.trackEvent("passport_verification_started", eventTracker);
        JSONObject bodyJson;
        try {
            bodyJson = RequestBodyFactory.createFaceVerificationBody(params);
        } catch (JSONException e) {
            errorReporter.report(callback, new PrivonorProtectionException("failed to create the face verification init body", e));
            return;
        }
        // This first request goes to the status endpoint. The init request is sent later by
        // resumeFaceVerification, once ZoomSDK has initialised.
        apiClient.requestFaceVerificationStatus(bodyJson.toString(), new FaceVerificationStartListener(activity, errorReporter, callback, eventTracker));
    }

    /**
     * Checks the face verification status for the current user
     *
     * @param context        context
     * @param statusCallback listener for the API call response, called either in
     *                       {@link FaceVerificationStatusCallback#onVerified()} when the face is verified or
     *                       {@link FaceVerificationStatusCallback#onNotVerified()} when the face is not verified yet or
     *                       {@link FaceVerificationStatusCallback#onError(Exception)} in case of any error.
     */
    public static void faceVerificationStatus(@NonNull Context context,
                                              @NonNull FaceVerificationStatusCallback statusCallback) throws PrivonorFaceVerificationPluginMissingException {

        try {
            Class.forName("com.facetec.zoom.sdk.ZoomSDK");
        } catch (ClassNotFoundException e) {
            throw new PrivonorFaceVerificationPluginMissingException();
        }

        // Unlike faceVerification, this method reports the old-OS case via onError and never
        // unloads ZoomSDK.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (statusCallback != null) {
                statusCallback.onError(new PrivonorProtectionException("Unsupported OS Version"));
            }
            return;
        }
        if (!initialized) {
            if (statusCallback != null) {
                statusCallback.onNotInitialized();
            }
            return;
        }
        if (!isTosAccepted(context)) {
            if (statusCallback != null) {
                statusCallback.onTosIsNotAccepted();
            }
            return;
        }
        JSONObject bodyJson;
        String uuid = context
                .getSharedPreferences("privonor-protection", Context.MODE_PRIVATE)
                .getString("uuid", "uuid");
        try {
            bodyJson = new JSONObject();
            bodyJson.put("uuid", uuid);
        } catch (JSONException e) {
            if (statusCallback != null) {
                statusCallback.onError(new PrivonorProtectionException("failed to build the face verification status body", e));
            }
            return;
        }

        ApiClient.ResponseListener responseHandler =
                new ApiClient.JsonResponseHandler() {
                    @Override
                    void onResponse(JSONObject response) {
                        boolean verified;
                        boolean pendingReview;
                        boolean maxAttemptsReached;
                        // All three keys are required. If any one is missing, only onError is
                        // called, even when the others were present.
                        try {
                            verified = response.getBoolean("verified");
                            pendingReview = response.getBoolean("pendingReview");
                            maxAttemptsReached = response.getBoolean("maxAttemptsReached");
                        } catch (Exception e) {
                            if (statusCallback != null) {
                                statusCallback.onError(new PrivonorProtectionException("face verification status response body error", e));
                            }
                            return;
                        }
                        if (statusCallback != null) {
                            // Precedence is pendingReview, then maxAttemptsReached, then verified.
                            // For example, verified=true with pendingReview=true yields
                            // onPendingReview.
                            if (pendingReview) {
                                statusCallback.onPendingReview();
                            } else if (maxAttemptsReached) {
                                statusCallback.onMaxAttemptsReached();
                            } else if (verified) {
                                statusCallback.onVerified();
                            } else {
                                statusCallback.onNotVerified();
                            }

                        }
                    }

                    @Override
                    void onError(Exception e) {
                        if (statusCallback != null) {
                            statusCallback.onError(new PrivonorProtectionException("face verification status response error", e));
                        }
                    }
                };
        apiClient.requestFaceVerificationStatus(bodyJson.toString(), responseHandler);

    }

    /**
     * listener for the faceVerification method response
     */

    public interface FaceVerificationCallback {
        void onSuccess();

        /**
         * a sign that the device is already verified successfully
         */
        void onAlreadyVerified();

        /**
         * a sign that the face is being verified successfully,
         * but most likely still in pendingReview
         */
        void onPendingReview();

        /**
         * a sign that the user has voluntarily canceled the process
         */
        void onCancel();

        /**
         * a sign that the user has reached the max attempts limit
         */
        void onMaxAttemptsReached();

        /**
         * a sign that the user tried to verify the face, but the liveness was not satisfied
         */
        void onLivenessCheckFailed();

        /**
         * a sign that the SDK was not initialized yet.
         */
        void onNotInitialized();

        /**
         * a sign that the user did not accept the TOS and prevent verification
         */
        void onTosIsNotAccepted();

        /**
         * error callback
         *
         * @param e the error
         */
        void onError(Exception e);

        }

    /**
     * Initialize the SDK with an api token, an app key and a campaignType
     *
     * @param context      Activity or Service where you are using this SDK
     * @param apiToken     the api token
     * @param appKey       the app key
     * @param campaignType the type of the campaign you are employing
     */
    public static void init(
            @NonNull Context context, @NonNull String apiToken, @NonNull String appKey,
            @Nullable CampaignType campaignType) {
        // Passes no callback, so init failures are not reported to the caller.
        init(context, apiToken, appKey, campaignType, null);

    }

    /**
     * Initialize the SDK with an api token, an app key and a campaignType
     *
     * @param context      Activity or Service where you are using this SDK
     * @param apiToken     the api token
     * @param appKey       the app key
     * @param campaignType the type of the campaign you are employing
     * @param callback     callback called once the SDK is initialized or the initialization failed.
     */
    public static synchronized void init(
            @NonNull final Context context,
            @NonNull String apiToken,
            @NonNull String appKey,
            @Nullable CampaignType campaignType,
            Callback callback) {
        // synchronized together with this flag rejects overlapping inits. A completed init does
        // not block a new call, which overwrites appKey, apiClient, campaignType and initCallback.
        if (initializing) {
            if (callback != null) {
                callback.onError(new PrivonorProtectionException("already initializing"));
            }
            return;
        }
        PrivonorProtectionLibrary.appKey = appKey;
        // Every accepted init replaces the shared client used by all later requests.
        apiClient = new ApiClient(apiToken);
        // A null type becomes NONE, so campaignType.value in registerDevice always has a value.
        PrivonorProtectionLibrary.campaignType = campaignType != null ? campaignType : CampaignType.NONE;
        // Kept in a static field because registration fails or finishes asynchronously, after this
        // method has returned.
        initCallback = callback;
        SharedPreferences preferences = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "uuid");
        packageName = context.getPackageName();
        RequestParams requestParams =
                new RequestParams(uuid, appKey, advertisingId, clientUserId, packageName);
        EventTracker startEventTracker = EventTrackerFactory.create(context, requestParams);
        // The start event is tracked before the flag is raised, so it is sent even if the device
        // check then fails.
        apiClient.trackEvent("init_started", startEventTracker);
        // Raised before the device check. Every failure path below and in the async registration
        // must clear it, or init can never run again.
        initializing = true;
        try {
            // checkDevice returns the problem instead of throwing it. A non-null result rejects
            // the device without throwing.
            Throwable rootError = DeviceUtils.checkDevice();
            if (rootError == null) {
                // Returns before registration completes. The flag stays true until
                // onSdkInitialized or an async failure clears it.
                prepareRegistration(context);
            } else {
                apiClient.trackError("init_error", startEventTracker, rootError);
                if (callback != null) {
                    callback.onError(new PrivonorProtectionException("Init error", rootError));
                }
                initializing = false;
            }
        } catch (Exception e) {
            apiClient.trackError("init_error", startEventTracker, e);
            if (callback != null) {
                callback.onError(new PrivonorProtectionException("Init error", e));
            }
            initializing = false;
        }
    }

    /**
     * Registers right away when an advertising id is already known. Otherwise the id is fetched
     * first. Failures are reported through initCallback.
     */
    private static void prepareRegistration(@NonNull final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "uuid");
        RequestParams requestParams =
                new RequestParams(uuid, appKey, advertisingId, clientUserId, packageName);
        final EventTracker eventTracker = EventTrackerFactory.create(context, requestParams);

        // An id set through setAdvertisingId before init skips the background fetch.
        if (advertisingId != null) {
            try {
                registerWithChallenge(context, advertisingId);
            } catch (Exception e) {
                apiClient.trackError("register_token_error", eventTracker, e);
                if (initCallback != null) {
                    initCallback.onError(new PrivonorProtectionException("Prepare advertisingId error", e));
                }
                initializing = false;
            }
        } else {
            // the advertising id is fetched in the background before registering
            DeviceUtils.AdvertisingIdCallback advertisingIdCallback =
                    new DeviceUtils.AdvertisingIdCallback() {
                        @Override
                        public void onAdvertisingId(String adId) {
                            // Stored for later requests. This replaces any id set through
                            // setAdvertisingId while the fetch was running.
                            advertisingId = adId;

                            try {
                                registerWithChallenge(context, adId);
                            } catch (Exception e) {
                                apiClient.trackError("register_token_error", eventTracker, e);
                                if (initCallback != null) {
                                    initCallback.onError(new PrivonorProtectionException("Prepare advertisingId error", e));
                                }
                                initializing = false;
                            }
                        }
                    };
            // Runs the fetch off the calling thread, so init returns before the id is known.
            AsyncTask.execute(new DeviceIdFetcher(context, advertisingIdCallback));
        }


    }

    /**
     * Sets the Google Advertising Id.
     *
     * @param id Google Advertising Id (not the IMEI!).
     */
    public static void setAdvertisingId(String id) {
        // Takes effect for init only if set beforehand. Later requests read the field at call
        // time.
        advertisingId = id;
    }

    /**
     * Sets the user id of the app's user.
     *
     * @param userId the user ID of your user. This is not the IMEI.
     */
    public static void setClientUserId(String userId) {
        // Read at call time by every request body and event tracker built afterwards.
        clientUserId = userId;
    }

    /**
     * set by the developer to indicate if the user has accepted TOS in the application
     *
     * @param context  Activity or Service where you are using the SDK
     * @param accepted whether or not the user has accepted the TOS of your app
     */
    public static void setTosAccepted(Context context, boolean accepted) {
        // apply writes to disk in the background, but isTosAccepted sees the new value at once.
        context
                .getSharedPreferences("privonor-protection", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("tos-accepted", accepted)
                .apply();
    }

    /**
     * Sends an update once create has finished on this device, otherwise a create. A JSONException
     * from building the body reaches the caller.
     */
    static void registerDevice(
            @NonNull final Context context,
            final String advertisingId,
            @NonNull RegisterPayload payload)
            throws JSONException {
        if (context
                .getSharedPreferences("privonor-protection", Context.MODE_PRIVATE)
                .getBoolean("create-finished", false)) { // If create has already been performed then call update, else call create

            String requestBody =
                    RequestBodyFactory.createDeviceUpdateBody(context, appKey, clientUserId, advertisingId, payload, campaignType.value)
                            .toString();
            SharedPreferences preferences = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
            String uuid = preferences.getString("uuid", "uuid");
            // The tracker uses the static advertising id, while the body uses the parameter.
            RequestParams requestParams = new RequestParams(uuid, appKey, PrivonorProtectionLibrary.advertisingId, clientUserId, packageName);
            EventTracker updateEventTracker = EventTrackerFactory.create(context, requestParams);
            updateEventTracker.put("event", "update");
            apiClient.requestUpdate(requestBody, new UpdateCallback(updateEventTracker, context));
        } else {
            String requestBody =
                    RequestBodyFactory.createDeviceCreateBody(context, appKey, clientUserId, advertisingId, payload, campaignType.value).toString();
            // The create tracker is built with an empty uuid rather than the stored one.
            EventTracker createEventTracker = EventTrackerFactory.create(context, new RequestParams("", appKey, PrivonorProtectionLibrary.advertisingId, clientUserId, packageName));
            createEventTracker.put("event", "create");
            apiClient.requestCreate(requestBody, new CreateCallback(createEventTracker, context));
        }
    }

    /**
     * Requests a register challenge and registers the device with the token built for it.
     */

    private static void registerWithChallenge(final Context context, final String advertisingId) {
        SharedPreferences preferences = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "uuid");
        RequestParams requestParams = new RequestParams(uuid, appKey, advertisingId, clientUserId, packageName);
        final EventTracker challengeTracker = EventTrackerFactory.create(context, requestParams);
        apiClient.requestChallenge(new ApiClient.JsonResponseHandler() {
            @Override
            void onResponse(JSONObject response) {
                try {
                    // A missing or non-numeric "challenge" throws and ends in the catch below.
                    long challenge = response.getLong("challenge");
                    RegisterTokenExtra extra = new RegisterTokenExtra();
                    // The challenge is passed in decimal form, for example 1234 becomes "1234".
                    // The call fills extra, and its udsNames field is read afterwards.
                    String token = DeviceUtils.createRegisterToken(
                            context,
                            String.valueOf(challenge),
                            extra);
                    RegisterPayload payload = new RegisterPayload(challenge, token, extra.udsNames);
                    registerDevice(context, advertisingId, payload);
                } catch (Throwable e) {
                    // A link error is tracked as a token error; any other failure counts as a
                    // challenge error.
                    if (e instanceof UnsatisfiedLinkError) {
                        apiClient.trackError("register_token_error", challengeTracker, e);
                    } else {
                        apiClient.trackError("challenge_error", challengeTracker, e);
                    }
                    if (initCallback != null) {
                        initCallback.onError(new PrivonorProtectionException("Prepare create error", e));
                    }
                    // Cleared so that the app can call init again after this failure.
                    initializing = false;
                }
            }

            @Override
            void onError(Exception e) {
                apiClient.trackError("challenge_error", challengeTracker, e);
                if (initCallback != null) {
                    initCallback.onError(new PrivonorProtectionException("Could not get register challenge", e));
                }
                initializing = false;
            }
        });
    }

    /**
     * Requests a SafetyNet attestation. If the SDK is not initialized yet, the request is
     * kept and performed once the initialization is finished.
     *
     * @param context  Context
     * @param nonce    a nonce to use for the SafetyNet request.
     * @param callback callback for the result of the SafetyNet attestation.
     */
    public static void safetyNetAttestation(@NonNull Context context,
                                            @Nullable String nonce,
                                            @NonNull SafetyNetAttestationCallback callback) {
        // Before init, the request is stored and the callback is not called. Only the last such
        // request is kept. Checked and stored under the lock onSdkInitialized takes, so a request
        // is either queued before the replay or sent at once.
        synchronized (PendingSafetyNetRequest.class) {
            if (!initialized) {
                pendingSafetyNetRequest = new PendingSafetyNetRequest(nonce, callback);
                return;
            }
        }
        SharedPreferences preferences = context.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "uuid");
        // Refreshed here because this path can run before packageName is otherwise set.
        packageName = context.getPackageName();
        RequestParams requestParams =
                new RequestParams(uuid, appKey, advertisingId, clientUserId, packageName);
        SafetyNetRequestFactory.create(apiClient, requestParams, callback).start(context, nonce);
    }

    /**
     * Called once ZoomSDK has initialised. It sends the face verification init request and carries
     * reqCode on to the init callback.
     */
    static void resumeFaceVerification(Activity activity,
                                       FaceVerificationCallback callback,
                                       int reqCode) {
        FaceVerificationErrorReporter errorReporter = new FaceVerificationErrorReporter();
        SharedPreferences preferences = activity.getSharedPreferences("privonor-protection", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", "uuid");
        RequestParams requestParams = new RequestParams(uuid, appKey, advertisingId, clientUserId, packageName);
        EventTracker eventTracker = EventTrackerFactory.create(activity, requestParams);
        JSONObject bodyJson;
        try {
            bodyJson = RequestBodyFactory.createFaceVerificationBody(requestParams);
        } catch (JSONException e) {
            errorReporter.report(callback, new PrivonorProtectionException("failed to create the face verification init body", e));
            return;
        }
        apiClient.requestFaceVerificationInit(bodyJson.toString(), new FaceVerificationInitCallback(reqCode, requestParams, callback, activity, eventTracker, errorReporter));
    }

    /**
     * Both flags must change before the replay. safetyNetAttestation checks initialized, and would
     * otherwise queue the request again.
     */
    static void onSdkInitialized(Context context) {
        synchronized (PendingSafetyNetRequest.class) {
            initializing = false;
            initialized = true;
        }
        // No request is queued once initialized is set, so the field can't change under the replay.
        if (pendingSafetyNetRequest != null) {
            safetyNetAttestation(context, pendingSafetyNetRequest.nonce, pendingSafetyNetRequest.callback);
            // Cleared only after the replay returns. If the replay throws, the request stays
            // queued.
            pendingSafetyNetRequest = null;
        }
    }

}
