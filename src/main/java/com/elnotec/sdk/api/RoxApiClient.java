/*
 * Sends the SDK's HTTP requests through one shared AsyncHttpClient that checks servers against a
 * keystore bundled in the app's raw resources. Log and webhook posts add the device and
 * application ids from EngineState to the caller's JSON object, then send it as an
 * application/json body. Webhook posts are wrapped in a WebhookRetryHandler that posts again on
 * failure. resolveUrl fills placeholders in a path template and puts the production host in front.
 */
package com.elnotec.sdk.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.elnotec.R;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.state.EngineState;
import com.elnotec.system.logging.ElnotecLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK API handler. Responsible for constructing API calls & handling the returns.
 */
public class RoxApiClient {

    private final String baseUrl = "https://app.vendor.example";
    private final String stagingBaseUrl = "https://staging.vendor.example";
    private final String apiPath = "/api/v3";
    private final String appUrl = baseUrl;

    protected RoxApiClient() {
        httpClient.setSSLSocketFactory(createSslSocketFactory());
    }

    private static RoxApiClient instance = null;

    /**
     * The first call needs ELNOTECService.appContext set, because the constructor loads the
     * keystore from app resources.
     */
    public static RoxApiClient getInstance() {
        if (instance == null) {
            instance = new RoxApiClient();
        }
        return instance;
    }

    /**
     * Created by the instance initializer, which runs before the constructor body, so the
     * constructor can install the socket factory on it.
     */
    public AsyncHttpClient httpClient;
    {
        httpClient = new AsyncHttpClient();
    }



    public void postLogs(JSONObject entry, AsyncHttpResponseHandler handler) throws JSONException, UnsupportedEncodingException {
        String path = "https://api.vendor.example/api/v4/beacons/logs";
        // These puts write into the caller's object, so the ids stay on entry after the call.
        entry.put("device_id", EngineState.deviceId);
        entry.put("application_id", EngineState.applicationId);
        StringEntity logsEntity = new StringEntity(entry.toString());
        logsEntity.setContentType("application/json");

        ElnotecLog.debug("Logs path: " + path);
        ElnotecLog.debug("Logs POST json: " + entry.toString(4));

        // The indented JSON is logged a second time, one line at a time, through longLog.
        String jsonArrayString[] = entry.toString(4).split("\n");

        for (String line : jsonArrayString) {
            ElnotecLog.longLog(line);
        }
        httpClient.post(null,path, logsEntity,  "application/json", handler);
    }

    public void postWebhook(URL url, final JSONObject entry, int retriesRemaining, JsonHttpResponseHandler callback) throws JSONException, UnsupportedEncodingException {
        entry.put("device_id", EngineState.deviceId);
        entry.put("application_id", EngineState.applicationId);
        // putOpt adds alias only when one is stored; with no alias the key is left out.
        entry.putOpt("alias", RegistrationManager.getInstance().alias);

        StringEntity logsEntity = new StringEntity(entry.toString());
        logsEntity.setContentType("application/json");

        ElnotecLog.debug("Webhook path: " + url.toString());
        ElnotecLog.debug("Webhook POST json: " + entry.toString(4));
        // Each attempt posts the same entry object, so retries resend that body with the ids
        // written again.
        httpClient.post(null, url.toString(), logsEntity,
                "application/json", new WebhookRetryHandler(this, callback, retriesRemaining, url, entry));
    }

    public static String resolveUrl(String base) {
        String resolved = null;

        try {
            resolved = base
                    .replace("<device_id>", URLEncoder.encode(EngineState.deviceId, "UTF-8"))
                    .replace("<application_id>", URLEncoder.encode(EngineState.applicationId, "UTF-8"))
                    .replace("<api_root>", "/api/v3");
        } catch (UnsupportedEncodingException e) {
            ElnotecLog.error("Can't use UTF-8!", e);
            return null;
        }
        return "https://app.vendor.example" + resolved;
    }

    private static SSLSocketFactory createSslSocketFactory() {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = ELNOTECService.appContext.getResources().openRawResource(R.raw.roxstore);
            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }
            SSLSocketFactory factory = new SSLSocketFactory(trusted);
            factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            // Any load or setup failure becomes an AssertionError, which escapes the constructor
            // and the first getInstance call.
            throw new AssertionError(e);
        }
    }
}
