package com.elnotec.system.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnotec.sdk.Host;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {
    final List<String> items = Collections.synchronizedList(new ArrayList<String>());
    HttpServer rollbar;
    String endpoint;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        rollbar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        rollbar.createContext("/", exchange -> {
            items.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        rollbar.start();
        endpoint = com.rollbar.android.a.endpoint;
        com.rollbar.android.a.endpoint = "http://127.0.0.1:" + rollbar.getAddress().getPort() + "/api/1/item/";
    }

    @After
    public void tearDown() {
        com.rollbar.android.a.endpoint = endpoint;
        ElnotecLog.enabled = false;
        rollbar.stop(0);
    }

    private List<String> itemsWith(String text) {
        List<String> found = new ArrayList<String>();
        synchronized (items) {
            for (String item : items) {
                if (item.contains(text)) {
                    found.add(item);
                }
            }
        }
        return found;
    }

    @Test
    public void errorsAlwaysAndWarningsWhenEnabledReachTheRollbarApi() throws Exception {
        Host.startEngine(Host.QUIET, null);
        ElnotecLog.warning("Nearby failure 500 while disabled");
        ElnotecLog.error("Couldn't parse nearby response", new JSONException("bad json"));
        Host.await(() -> !itemsWith("Couldn't parse nearby response").isEmpty());
        String error = itemsWith("Couldn't parse nearby response").get(0);
        assertTrue(error, error.contains("\"level\":\"error\""));
        assertTrue(error, error.contains("\"class\":\"org.json.JSONException\""));
        assertTrue(error, error.contains("\"application_id\":\"test-app\""));

        ElnotecLog.enabled = true;
        ElnotecLog.warning("Nearby failure 500 while enabled");
        Host.await(() -> !itemsWith("while enabled").isEmpty());
        assertTrue(itemsWith("while enabled").get(0).contains("\"level\":\"warning\""));
        assertEquals(0, itemsWith("while disabled").size());
    }
}
