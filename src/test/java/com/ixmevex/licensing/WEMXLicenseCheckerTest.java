/*
 * Checks WEMXLicenseChecker's answers through a callback that records them. A generated RSA public
 * key with the licensing service TestSupport installs ends in dontAllow NOT_LICENSED once the main
 * looper runs. A key that does not decode gives applicationError ERROR_INVALID_PUBLIC_KEY, and a
 * service that cannot be bound gives dontAllow RETRY. It also checks the value WEMXDeviceLimiter
 * returns for one user.
 */
package com.ixmevex.licensing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WEMXLicenseCheckerTest {
    /**
     * Each callback method appends its name and code, so the order and kind of answers compare as
     * one string.
     */
    private final List<String> answers = new ArrayList<String>();
    private final LicenseCheckerCallback callback = new LicenseCheckerCallback() {
        @Override
        public void allow(int reason) {
            answers.add("allow " + reason);
        }

        @Override
        public void dontAllow(int reason) {
            answers.add("dontAllow " + reason);
        }

        @Override
        public void applicationError(int errorCode) {
            answers.add("applicationError " + errorCode);
        }
    };
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Installs TestSupport's licensing service and helpers before every test.
        TestSupport.installStandIns();
        app = RuntimeEnvironment.getApplication();
    }

    private WEMXLicenseChecker checker(String key) {
        return new WEMXLicenseChecker(app, new ServerManagedPolicy(app,
                new AESObfuscator(new byte[20], app.getPackageName(), "device")), key);
    }

    private static String realKey() throws Exception {
        // A fresh 1024-bit RSA public key, as Base64 of its X.509 encoding, is a key the checker
        // can decode.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return Base64.encodeToString(generator.generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
    }

    @Test
    public void theRefusingServiceIsNotLicensed() throws Exception {
        checker(realKey()).checkAccess(callback);
        // The service's answer comes through the main looper, so the looper is idled before the
        // check.
        TestSupport.idleFor(0);
        assertEquals("[dontAllow " + Policy.NOT_LICENSED + "]", answers.toString());
    }

    @Test
    public void aKeyThatDoesNotDecodeOrAMissingServiceRefuses() throws Exception {
        checker("YOUR_BASE64_PUBLIC_KEY").checkAccess(callback);
        // Once the licensing action is declared unbindable, binding fails and the checker answers
        // RETRY.
        shadowOf(app).declareActionUnbindable(TestSupport.LICENSING_INTENT.getAction());
        checker(realKey()).checkAccess(callback);
        // Both answers are recorded without idling the looper, so these failures are reported
        // during checkAccess itself.
        assertEquals("[applicationError " + LicenseCheckerCallback.ERROR_INVALID_PUBLIC_KEY
                + ", dontAllow " + Policy.RETRY + "]", answers.toString());
    }

    @Test
    public void deviceLimiterRefusesWhenTheServerDoes() {
        assertEquals(561, new WEMXDeviceLimiter().isDeviceAllowed("user@example.com"));
    }
}
