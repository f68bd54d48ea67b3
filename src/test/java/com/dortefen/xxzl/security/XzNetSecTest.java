/*
 * Tests XzNetSec and NetSecInterceptor with the SDK started by XzNetSec.init, against SdkServer:
 * encryption and signatures round-trip inside the SDK, while the interceptor tests send requests
 * to the server and check what the app gets back or which exception stops the call.
 */
package com.dortefen.xxzl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.dortefen.xxzl.security.jni.DllAgent;
import com.dortefen.xxzl.security.netapi.LogReportApi;
import com.dortefen.xxzl.xznet.XZResponse;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.SdkServer;

/**
 * The SDK started by XzNetSec alone, as an app that never calls NetSec.init does.
 */
@RunWith(RobolectricTestRunner.class)
public class XzNetSecTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final XzNetSec sec = XzNetSec.getInstance();
    /**
     * Added with addInterceptor, the interceptor works at the application level on every call this
     * client makes.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetSecInterceptor()).build();

    @BeforeClass
    public static void startServer() throws Exception {
        SdkServer.start();
    }

    @Before
    public void init() throws Exception {
        sec.init(context);
        Wait.until(() -> !DllAgent.needUpdate(context) && !DllAgent.loadCerCfg(context, null).equals("[]"));
    }

    @Test
    public void initAloneFetchesTheKeys() {
        assertFalse(DllAgent.needUpdate(context));
    }

    @Test
    public void decryptsWhatItEncryptsAtBothLevels() {
        // The check mark makes both levels carry multi-byte UTF-8 text.
        assertEquals("pin 1234 ✓", sec.doDec(sec.doEnc("pin 1234 ✓", XzNetSec.ENC_LEVEL_MIN)));
        assertEquals("pin 1234 ✓", sec.doDec(sec.doEnc("pin 1234 ✓", XzNetSec.ENC_LEVEL_MAX)));
    }

    @Test
    public void unknownLevelOrForeignTextGivesEmpty() {
        // Both failures give an empty string, not null or an exception.
        assertEquals("", sec.doEnc("pin", 7));
        assertEquals("", sec.doDec("bm90IGEgYm9keQ=="));
    }

    @Test
    public void signatureChecksOnlyItsOwnText() {
        String sign = sec.doSign("pay 10 to bob", XzNetSec.SIGN_LEVEL_MAX);
        assertTrue(sec.checkSign("pay 10 to bob", sign));
        // Changing the amount breaks a signature made for the original text.
        assertFalse(sec.checkSign("pay 99 to bob", sign));
    }

    @Test
    public void interceptorHandsTheAppItsOwnPlaintextBack() throws IOException {
        RequestBody body = RequestBody.create(MediaType.get("text/plain"), "order=42");
        Request request = new Request.Builder().url("http://sec-test.example/test/echo").post(body).build();
        try (Response response = client.newCall(request).execute()) {
            // SdkServer's echo decrypts the body with its version 1 key and seals it again, so
            // this passes only if the interceptor encrypted the body going out and decrypted the
            // answer coming back.
            assertEquals("order=42", response.body().string());
        }
    }

    @Test
    public void interceptorRejectsAnAnswerThatDoesNotDecrypt() {
        Request request = new Request.Builder().url("http://sec-test.example/test/encrypt?plaintext=x").build();
        try {
            client.newCall(request).execute();
            fail("no IOException");
        } catch (IOException e) {
            // The encrypt path seals with version 3; the failure comes out of execute as an
            // IOException caused by InvalidKeyException, and no body reaches the app.
            assertTrue(e.getCause() instanceof InvalidKeyException);
        }
    }

    @Test
    public void networkInterceptorLetsThePinnedServerThrough() {
        // As a network interceptor it runs on the open HTTPS connection, whose handshake carries
        // the server's certificate.
        OkHttpClient pinned = new OkHttpClient.Builder().addNetworkInterceptor(new NetSecInterceptor()).build();
        try {
            pinned.newCall(new Request.Builder().url("https://api.example/getconfig").build()).execute();
            fail("no IOException");
        } catch (IOException e) {
            // past the pin check: the server's answer is not a body of the key versions
            assertTrue(e.getCause() instanceof InvalidKeyException);
        }
    }

    @Test
    public void initWithoutContextReportsTheFailedPost() {
        // A null context makes init's post fail, and the failure is logged under the NetSec tag
        // rather than thrown.
        sec.init(null);
        assertTrue(ShadowLog.getLogsForTag("NetSec").stream().anyMatch(item -> item.msg.startsWith("init domain sdk do get fail")));
    }

    @Test
    public void logReportCarriesItsContent() throws Exception {
        try (XZResponse response = new LogReportApi("crash in checkout").doPostSync()) {
            assertEquals(200, response.code());
        }
        List<String> reports = SdkServer.REPORTS;
        // REPORTS keeps each report's decrypted JSON in arrival order, so its last entry is this
        // report.
        assertEquals("crash in checkout", new JSONObject(reports.get(reports.size() - 1)).getString("logContent"));
    }
}
