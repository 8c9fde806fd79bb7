/*
 * Tests the Tenjin wrapper by reading what it logs under the Tenjin tag: with consent every
 * connect, event and transaction is logged as sent for the API key, and without consent each is
 * logged as not sent.
 */
package com.beldavel.LLTenjinManager;

import static org.junit.Assert.assertEquals;

import com.beldavel.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LLTenjinManagerTest {
    @Before
    public void startApp() throws Exception {
        TestApp.start();
    }

    /**
     * Log messages for the tag, in the order they were written.
     */
    private static List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tenjin")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void withConsentConnectsAndSendsEventsAndTransactions() {
        LLTenjinManager.LLTenjinManagerSetUserConsent(true);
        LLTenjinManager.LLTenjinManagerInit("api-key");
        LLTenjinManager.LLTenjinManagerLogEvent("start");
        LLTenjinManager.LLTenjinManagerLogEventWithParam("level", "3");
        LLTenjinManager.LLTenjinManagerCompleteTransaction("gems", "USD", 2, "0.99");
        // The second form adds a receipt to the logged line; the signature does not appear in it.
        LLTenjinManager.LLTenjinManagerCompleteTransaction("gems", "EUR", 1, "1.5", "{}", "sig");

        List<String> lines = sent();
        // Only the last five lines are compared, since start may log other lines under this tag
        // before them.
        assertEquals(List.of("connect sent for api-key", "event start sent for api-key", "event level = 3 sent for api-key",
            "transaction gems 2 x 0.99 USD sent for api-key", "transaction gems 1 x 1.5 EUR receipt {} sent for api-key"), lines.subList(lines.size() - 5, lines.size()));
    }

    @Test
    public void withoutConsentSendsNothing() {
        LLTenjinManager.LLTenjinManagerSetUserConsent(false);
        LLTenjinManager.LLTenjinManagerInit("other-key");
        LLTenjinManager.LLTenjinManagerLogEvent("start");

        List<String> lines = sent();
        // The last two lines show both the connect and the event blocked by the opt-out.
        assertEquals(List.of("connect not sent: opted out", "event start not sent: opted out"), lines.subList(lines.size() - 2, lines.size()));
    }
}
