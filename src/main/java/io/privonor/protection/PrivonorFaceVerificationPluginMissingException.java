/*
 * Carries a fixed message and no cause, so callers need only catch its type.
 */
package io.privonor.protection;

/** Thrown when the app is built without the face scanner SDK. */
public class PrivonorFaceVerificationPluginMissingException extends Exception {
    public PrivonorFaceVerificationPluginMissingException() {
        super("the face verification SDK is missing");
    }
}
