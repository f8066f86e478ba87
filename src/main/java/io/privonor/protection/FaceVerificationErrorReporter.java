/*
 * Passes an error to the app's face verification callback, and drops it when no callback was
 * given.
 */
package io.privonor.protection;

/** Hands face verification errors to the app's callback. */
class FaceVerificationErrorReporter {
    void report(PrivonorProtectionLibrary.FaceVerificationCallback callback, Exception e) {
        if (callback != null) {
            callback.onError(e);
        }
    }
}
