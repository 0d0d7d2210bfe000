/*
 * Checks that ElnotecLog sends errors whatever its enabled flag says, and warnings only while it
 * is enabled. Each check finds the matching item request among those Host recorded.
 */
package com.elnotec.system.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elnotec.sdk.Host;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportingTest {
    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    @After
    public void tearDown() {
        // enabled is static, so it is reset after each test to keep it from carrying over into the
        // next one.
        ElnotecLog.enabled = false;
    }

    /** The whole request line of the item batch that the stand-in took with this text */
    private static String item(String text) {
        // item finds the text, cuts at the end of its line, and starts from the last POST
        // /api/1/items/ before it. It gives null when the text is missing or has no newline after
        // it.
        String requests = Host.requests();
        int at = requests.indexOf(text);
        int end = at < 0 ? -1 : requests.indexOf('\n', at);
        return end < 0 ? null : requests.substring(requests.lastIndexOf("POST /api/1/items/", at), end);
    }

    @Test
    public void errorsAlwaysAndWarningsWhenEnabledReachTheRollbarApi() throws Exception {
        Host.startEngine(Host.QUIET, null);
        // This warning is logged while enabled is false; the final assert checks that it never
        // appears in the recorded requests.
        ElnotecLog.warning("Nearby failure 500 while disabled");
        ElnotecLog.error("Couldn't parse nearby response", new JSONException("bad json"));
        Host.await(() -> item("Couldn't parse nearby response") != null);
        String error = item("Couldn't parse nearby response");
        assertTrue(error, error.contains("\"level\":\"error\""));
        assertTrue(error, error.contains("\"class\":\"org.json.JSONException\""));
        // The error item must carry level error, the exception's class name and the person email
        // set for the app.
        assertTrue(error, error.contains("\"email\":\"test-app\""));

        ElnotecLog.enabled = true;
        ElnotecLog.warning("Nearby failure 500 while enabled");
        Host.await(() -> item("while enabled") != null);
        assertTrue(item("while enabled").contains("\"level\":\"warning\""));
        assertFalse(Host.requests().contains("while disabled"));
    }
}
