/*
 * Tests the promo fetch manager against a local HTTPS server that serves one fixed three-unit
 * config with whatever status the test has set, and records the if-match and authorization headers
 * of every request. Setup builds one TLS context from a PKCS12 store, uses it for both the
 * server's key and the client's trust, and makes AsyncTask work run inline on the calling thread.
 * Each test sets a status through request, lets the main looper drain, and then reads the active
 * unit for a placement. The server must be started in setup before any request, because request
 * reads its bound port.
 */
package com.beldavel.LLPromoFetchManager;

import static org.junit.Assert.assertEquals;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomPreferences;
import com.beldavel.TestApp;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/** A local HTTPS server on 127.0.0.1, with a test certificate, stands in for the promo server. */
@RunWith(RobolectricTestRunner.class)
public class LLPromoFetchManagerTest {
    /**
     * Version 3 with two units in the menu placement and one in the shop placement; the test later
     * expects this version to come back as the if-match of the next request.
     */
    private static final String CONFIG = "{\"version\":3,\"promoUnit\":["
        + "{\"placement\":\"menu\",\"promoType\":\"like\",\"urlApp\":\"fb://page/1\",\"urlBrowser\":\"https://example.test/one\"},"
        + "{\"placement\":\"menu\",\"promoType\":\"subscription\",\"urlBrowser\":\"https://example.test/two\"},"
        + "{\"placement\":\"shop\",\"promoType\":\"comment\",\"urlBrowser\":\"https://example.test/three\"}]}";

    private HttpsServer server;
    /**
     * One entry per request that reaches the server, as the if-match and authorization values
     * joined by a space; a missing header would show as the text null.
     */
    private final List<String> ifMatch = new ArrayList<>();
    /**
     * Written by request on the test thread before each call and read by the server's handler for
     * that call.
     */
    private int status;

    @Before
    public void startServer() throws Exception {
        TestApp.start();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same store supplies the server's key and, below, the client's trust, so the client
        // accepts the server's own certificate.
        keys.load(getClass().getResourceAsStream("/promo-server.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Sets the process-wide default for HttpsURLConnection, so the manager's own connections
        // use this context without being told of it.
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

        // Port 0 binds a free port chosen by the system, which request reads back from getAddress.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/promo", exchange -> {
            ifMatch.add(exchange.getRequestHeaders().getFirst("if-match") + " " + exchange.getRequestHeaders().getFirst("authorization"));
            byte[] body = CONFIG.getBytes("UTF-8");
            // A length of -1 tells the server to send no body, so only a 200 reply carries the
            // config.
            exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
            if (status == 200) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
        // Running AsyncTask work inline makes the fetch finish within the request call instead of
        // on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void request(int answer) {
        status = answer;
        // The second argument comes back to the server as the authorization header, which is why
        // each recorded entry ends in key.
        LLPromoFetchManager.LLPromoFetcherLinksRequest("https://127.0.0.1:" + server.getAddress().getPort() + "/promo", "key");
        // Drains the main looper so that any results posted back to it are handled before the test
        // reads units.
        TestApp.idle();
    }

    @Test
    public void unitsComeFromTheServerAndVisitedOnesAreSkippedAfterA304() throws Exception {
        request(200);
        // The JSON of the active unit carries promoURL, taken from urlBrowser, and a numeric
        // promoType: like maps to 0, comment to 1 and subscription to 2, per these assertions.
        JSONObject menu = new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("menu"));
        assertEquals("https://example.test/one", menu.getString("promoURL"));
        assertEquals(0, menu.getInt("promoType"));
        assertEquals(1, new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("shop")).getInt("promoType"));
        // A placement with no units gives an empty string rather than JSON.
        assertEquals("", LLPromoFetchManager.LLPromoFetcherActiveUnit("none"));

        // Visiting with 1 leaves the first menu unit active; after visiting with 0 and a 304
        // reply, the next menu unit becomes active.
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(1, "menu");
        assertEquals("https://example.test/one", new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("menu")).getString("promoURL"));
        LLPromoFetchManager.LLPromoFetcherVisitActiveUnit(0, "menu");

        request(304);
        // The first request sends 0 as if-match, and the second sends 3, the version of the config
        // the 200 returned.
        assertEquals("[0 key, 3 key]", ifMatch.toString());
        JSONObject next = new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("menu"));
        assertEquals("https://example.test/two", next.getString("promoURL"));
        assertEquals(2, next.getInt("promoType"));
    }

    @Test
    public void notModifiedWithoutACacheKeepsTheCurrentUnits() throws Exception {
        request(200);
        // Deleting the cached server response leaves a 304 with nothing cached to reload from.
        LLCustomPreferences.remove(LLActivity.selfInstance, "LLPromoFetchManager.CACHED_SERVER_RESPONSE");
        request(304);
        // Both requests reached the server, and the shop unit from the first reply is still
        // served.
        assertEquals(2, ifMatch.size());
        assertEquals("https://example.test/three", new JSONObject(LLPromoFetchManager.LLPromoFetcherActiveUnit("shop")).getString("promoURL"));
    }
}
