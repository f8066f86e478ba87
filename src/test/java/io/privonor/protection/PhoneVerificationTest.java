/*
 * Tests phone number check, code verification and status against the stub server, which records
 * each code it sends. The cases are the successful path, the guards that answer before init,
 * before the ToS or for an empty code, and the invalid number, country code and code answers. Each
 * helper starts one call and runs the main looper until its recorder has a callback.
 */
package io.privonor.protection;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneVerificationTest extends StubServerTest {

    private List<String> check(String number, String country) throws InterruptedException {
        List<String> calls = calls();
        PrivonorProtectionLibrary.phoneVerificationCheck(context, number, country,
                recorder(PrivonorProtectionLibrary.PhoneVerificationCheckCallback.class, calls));
        await(() -> !calls.isEmpty());
        return calls;
    }

    private List<String> verify(String code) throws InterruptedException {
        List<String> calls = calls();
        PrivonorProtectionLibrary.phoneVerificationVerify(context, code,
                recorder(PrivonorProtectionLibrary.PhoneVerificationVerifyCallback.class, calls));
        await(() -> !calls.isEmpty());
        return calls;
    }

    private List<String> status() throws InterruptedException {
        List<String> calls = calls();
        PrivonorProtectionLibrary.phoneVerificationStatus(context,
                recorder(PrivonorProtectionLibrary.PhoneVerificationStatusCallback.class, calls));
        await(() -> !calls.isEmpty());
        return calls;
    }

    @Test
    public void checkVerifyAndStatus() throws Exception {
        init();
        PrivonorProtectionLibrary.setTosAccepted(context, true);
        assertEquals(Arrays.asList("onNotVerified"), status());
        assertEquals(Arrays.asList("onSuccess"), check("1701234567", "+49"));
        // The code is read from the stub under the full number, country code followed by number.
        assertEquals(Arrays.asList("onVerified"), verify(server.sentCodes.get("+491701234567")));
        assertEquals(Arrays.asList("onVerified"), status());
    }

    @Test
    public void callsBeforeInitOrTheTosFailWithoutARequest() throws Exception {
        // These guards answer without a request: before init, then after init without the ToS,
        // then with an empty code.
        assertEquals(Arrays.asList("onError: not initialized"), check("1701234567", "+49"));
        init();
        assertEquals(Arrays.asList("onError: tos not accepted"), verify("123456"));
        assertEquals(Arrays.asList("onError: tos not accepted"), status());
        PrivonorProtectionLibrary.setTosAccepted(context, true);
        assertEquals(Arrays.asList("onError: empty validation code supplied"), verify(""));
    }

    @Test
    public void aWrongCodeAndAnAnswerCodeWithoutItsOwnCallback() throws Exception {
        init();
        PrivonorProtectionLibrary.setTosAccepted(context, true);
        // The number 12 has fewer than the stub's six digits, so the stub answers code 101, which
        // reaches onError with the message invalid phone number.
        assertEquals(Arrays.asList("onError: invalid phone number"), check("12", "+49"));
        // A country code without the plus sign gives stub code 105, which has its own callback,
        // onInvalidCountryCode.
        assertEquals(Arrays.asList("onInvalidCountryCode"), check("1701234567", "49"));
        assertEquals(Arrays.asList("onSuccess"), check("1701234567", "+49"));
        // This chooses whichever of 000000 and 000001 differs from the code sent, so the verify is
        // sure to be wrong.
        String wrong = server.sentCodes.get("+491701234567").equals("000000") ? "000001" : "000000";
        // A first wrong code gives stub code 201 and onInvalidCode; from the third wrong code
        // onwards the stub answers 202.
        assertEquals(Arrays.asList("onInvalidCode"), verify(wrong));
    }
}
