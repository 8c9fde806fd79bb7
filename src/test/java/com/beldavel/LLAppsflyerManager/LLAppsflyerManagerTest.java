/*
 * Robolectric tests of the AppsFlyer wrapper, checked through the log lines written by tracking
 * and validation. Consent and init start tracking, rich events go out with their parameters, the
 * user id stays stable between calls, and a purchase validates only when its signature matches its
 * data.
 */
package com.beldavel.LLAppsflyerManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class LLAppsflyerManagerTest {
    @Before
    public void startApp() throws Exception {
        TestApp.start();
    }

    /**
     * Joins every message logged under the tag, one per line, so that a test can search all of
     * them with a single contains.
     */
    private static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) text.append(item.msg).append('\n');
        return text.toString();
    }

    @Test
    public void tracksWithConsentAndSendsRichEvents() {
        LLAppsflyerManager.LLAppsflyerSetUserConsent(true);
        LLAppsflyerManager.LLAppsflyerInit("dev-key", false);
        // Two parameters share the name n, and the log expects only n=2, so the later value
        // replaces the earlier one.
        LLAppsflyerManager.LLAppsflyerLogRichEvent("level", 2, new String[] {"n", "n"}, new String[] {"1", "2"});

        assertTrue(logs("AppsFlyer"), logs("AppsFlyer").contains("startTracking dev-key trackingDisabled=false collectAndroidID=true"));
        assertTrue(logs("AppsFlyer").contains("trackEvent level {n=2}"));
        String id = LLAppsflyerManager.LLAppsflyerGetUserID();
        assertEquals(id, LLAppsflyerManager.LLAppsflyerGetUserID());
    }

    @Test
    public void purchaseIsValidOnlyWithTheRightSignature() throws Exception {
        LLAppsflyerManager.LLAppsflyerInit("dev-key", false);
        // Signs the purchase data with a freshly generated RSA key using SHA1withRSA. The public
        // key and the signature are passed Base64-encoded without line breaks, the form the
        // purchase call takes them in.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"gems\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        LLAppsflyerManager.LLAppsflyerLogPurchase(publicKey, signature, data, "USD", "0.99");
        assertTrue(logs("LLAppsflyerManager").contains("onValidateInApp\n"));
        assertTrue(logs("AppsFlyer").contains("validateAndTrackInAppPurchase 0.99 USD"));

        // The same key and signature over changed data must fail verification, and the failure is
        // logged with its reason.
        LLAppsflyerManager.LLAppsflyerLogPurchase(publicKey, signature, data.replace("gems", "coins"), "USD", "0.99");
        assertTrue(logs("LLAppsflyerManager").contains("onValidateInAppFailure signature does not match"));
    }
}
