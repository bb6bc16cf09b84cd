/*
 * Runs WEMXServerConnector against an HttpServer on the loopback address, whose URL goes into a
 * system property before each test and is restored after it. The handler records each request as
 * method, raw path and raw query, then answers with the body in answer, sleeping bodyDelay between
 * headers and body. Results reach the tests through the callback and are awaited with
 * TestSupport.idleUntil. The tests cover URL encoding, GET versus POST, which answers become an
 * empty string, a slow body that must not block the main thread, and missing arguments that send
 * nothing.
 */
package com.ixmevex.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.bindings.TestSupport;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the connector against a local server that records each request and answers with the
 * body a test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class WEMXServerConnectorTest {
    /**
     * Filled on the server's thread, so additions lock on the list itself.
     */
    private final List<String> requests = new ArrayList<String>();
    private final List<String> results = new ArrayList<String>();
    /**
     * volatile because the test thread sets these fields and the server thread reads them.
     */
    private volatile String answer = "";
    private volatile long bodyDelay = 0;
    private HttpServer server;
    private String previousUrl;

    private final WEMXServerCallback callback = new WEMXServerCallback() {
        @Override
        public void onResult(String result) {
            results.add(result);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                        + "?" + exchange.getRequestURI().getRawQuery());
            }
            byte[] body = answer.getBytes("UTF-8");
            // Headers go out with the full length before the sleep, so a delay holds back only the
            // body.
            exchange.sendResponseHeaders(200, body.length);
            try {
                Thread.sleep(bodyDelay);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The previous value is kept so tearDown can restore it, or clear the property when there
        // was none.
        previousUrl = System.getProperty(WEMXServerConnector.SERVER_URL_PROPERTY);
        System.setProperty(WEMXServerConnector.SERVER_URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        if (previousUrl != null) {
            System.setProperty(WEMXServerConnector.SERVER_URL_PROPERTY, previousUrl);
        } else {
            System.clearProperty(WEMXServerConnector.SERVER_URL_PROPERTY);
        }
    }

    private void awaitResults(int count) throws InterruptedException {
        TestSupport.idleUntil(() -> results.size() >= count);
    }

    @Test
    public void idsAreUrlEncodedAndPostAnswersFilterErrors() throws Exception {
        WEMXServerConnector connector = WEMXServerConnector.getInstance();
        answer = "{\"limit\":5}";
        connector.registerDevice("a b&c", "dev/1", callback);
        awaitResults(1);
        // A space is encoded as %20, not +, and & and / are escaped so the ids cannot split the
        // query or the path.
        assertEquals("POST /registerdevice?userId=a%20b%26c&deviceId=dev%2F1", requests.get(0));
        assertEquals("{\"limit\":5}", results.get(0));

        answer = "{\"status\":\"INVALID\"}";
        connector.clearDevices("u", callback);
        awaitResults(2);
        answer = "Error 500";
        connector.getUserInfo("u", callback);
        awaitResults(3);
        // A status of INVALID and a body that is not JSON both reach the callback as an empty
        // string.
        assertEquals("[, ]", results.subList(1, 3).toString());

        // JSON requests pass the server's words through unfiltered.
        answer = "INVALID";
        connector.sendReadyLicenseBuy("u", "d", new JSONObject().put("productId", "license_1"), callback);
        awaitResults(4);
        assertEquals("INVALID", results.get(3));

        // limitCheck returns its answer directly, and a null user id is sent as an empty userId.
        assertEquals("INVALID", connector.limitCheck(null, "d 1"));
        assertTrue(requests.contains("POST /limitchecker?userId=&deviceId=d%201"));
    }

    @Test
    public void aSlowBodyDoesNotHoldTheMainThread() throws Exception {
        answer = "{\"limit\":5}";
        bodyDelay = 1000;
        WEMXServerConnector.getInstance().registerDevice("u", "d", callback);
        long longestIdle = 0;
        // Idles the main looper every 20 ms while the body is held back a second, keeping the
        // longest idle time.
        while (results.isEmpty()) {
            Thread.sleep(20);
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idle();
            longestIdle = Math.max(longestIdle, System.currentTimeMillis() - start);
        }
        assertEquals("{\"limit\":5}", results.get(0));
        // Each idle must end well under the one-second delay, so the request cannot be waiting on
        // the main thread.
        assertTrue("main thread held " + longestIdle + " ms", longestIdle < 500);
    }

    @Test
    public void licenseLookupIsAGet() throws Exception {
        answer = "{\"count\":\"3\"}";
        WEMXServerConnector.getInstance().sendGetLicenseInfo("K 1", callback);
        awaitResults(1);
        // The license lookup is sent as a GET, with the key encoded in the licensekey parameter.
        assertEquals("[GET /v1/license/lookup?licensekey=K%201]", requests.toString());
    }

    @Test
    public void missingArgumentsSendNothingAndNeverCallBack() throws Exception {
        WEMXServerConnector connector = WEMXServerConnector.getInstance();
        connector.getUserInfo(null, callback);
        connector.clearDevices(null, callback);
        connector.verifyPayload("u", "d", "", callback);
        connector.sendInfomation("hmx", 0, "d", callback);
        connector.sendRunningInfomation("hmx", "d", null, 1, 2, null, callback);
        connector.sendReadyLicenseBuy("u", null, new JSONObject(), callback);
        connector.sendGetLicenseInfo(null, callback);
        connector.sendSetHMXTime("u", "d", "p", null, callback);
        // The sleep gives any background request time to reach the server before the counts are
        // checked.
        Thread.sleep(300);
        TestSupport.idleFor(0);
        assertEquals(0, requests.size());
        assertEquals(0, results.size());
    }
}
