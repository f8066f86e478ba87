/*
 * An immutable holder that carries the challenge answer into the device create and update bodies,
 * where each field becomes a JSON key.
 */
package io.privonor.protection;

import java.util.List;

/** The answered challenge, the register token built for it and the socket names it binds. */
class RegisterPayload {
    final long challenge;
    final String token;
    final List<String> udsNames;

    RegisterPayload(long challenge, String token, List<String> udsNames) {
        this.challenge = challenge;
        this.token = token;
        this.udsNames = udsNames;
    }
}
