/*
 * A single static method that wraps the SafetyNetRequest constructor, keeping creation in one
 * place.
 */
package io.privonor.protection;

/** Builds the SafetyNet attestation request. */
class SafetyNetRequestFactory {
    static SafetyNetRequest create(ApiClient apiClient, RequestParams requestParams,
                                   PrivonorProtectionLibrary.SafetyNetAttestationCallback callback) {
        return new SafetyNetRequest(apiClient, requestParams, callback);
    }
}
