/*
 * A mutable out-parameter, because the token method returns only the hash.
 */
package io.privonor.protection;

import java.util.List;

/** Filled by DeviceUtils.createRegisterToken with the socket names that the token binds. */
class RegisterTokenExtra {
    List<String> udsNames;
}
