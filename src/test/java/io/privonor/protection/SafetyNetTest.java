/*
 * Tests when SafetyNet attestation requests get their answer: held until init ends when made
 * before it, and answered at once after it.
 */
package io.privonor.protection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Robolectric has no Google Play Services, so each answered request ends in onPlayServicesNotAvailable. */
@RunWith(RobolectricTestRunner.class)
public class SafetyNetTest extends StubServerTest {

    @Test
    public void onlyTheLastRequestBeforeInitIsAnsweredOnceInitHasFinished() throws Exception {
        List<String> first = calls();
        List<String> second = calls();
        PrivonorProtectionLibrary.safetyNetAttestation(context, "a", recorder(PrivonorProtectionLibrary.SafetyNetAttestationCallback.class, first));
        // The second request made before init replaces the first; the first callback never hears
        // back.
        PrivonorProtectionLibrary.safetyNetAttestation(context, null, recorder(PrivonorProtectionLibrary.SafetyNetAttestationCallback.class, second));
        assertTrue(second.isEmpty());
        init();
        // init() returns only after its own callback, and by then the held request has already
        // been answered.
        assertEquals(Arrays.asList("onPlayServicesNotAvailable"), second);
        assertTrue(first.isEmpty());
    }

    @Test
    public void afterInitTheAnswerComesAtOnce() throws Exception {
        init();
        List<String> calls = calls();
        PrivonorProtectionLibrary.safetyNetAttestation(context, "n", recorder(PrivonorProtectionLibrary.SafetyNetAttestationCallback.class, calls));
        // No await is needed, since after init the callback runs synchronously inside
        // safetyNetAttestation.
        assertEquals(Arrays.asList("onPlayServicesNotAvailable"), calls);
    }
}
