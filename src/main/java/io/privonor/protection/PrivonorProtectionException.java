/*
 * A checked exception that the SDK's listeners wrap failures in, keeping the underlying exception
 * as its cause where there is one.
 */
package io.privonor.protection;

/** An error that the SDK reports through its callbacks. */
public class PrivonorProtectionException extends Exception {
    public PrivonorProtectionException(String message) {
        super(message);
    }

    public PrivonorProtectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
