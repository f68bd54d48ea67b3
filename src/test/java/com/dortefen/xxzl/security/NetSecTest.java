/*
 * Drives NetSec against SdkServer, started once for the class, after each test's init has brought
 * keys and the domain config. Tests read what DllAgent stored, let the server decrypt what the SDK
 * produced, or, for NetSec's asynchronous checks, wait for the exact lines logged under the NetSec
 * tag.
 */
package com.dortefen.xxzl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortefen.xxzl.DataAesEncryptor;
import com.dortefen.xxzl.security.jni.DllAgent;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class NetSecTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        SdkServer.start();
    }

    @Before
    public void init() throws Exception {
        NetSec.init(context);
        // Waits for keys and for a config that is not the empty JSON array; Wait's false after ten
        // seconds is ignored, so a slow start surfaces as a failed assertion.
        Wait.until(() -> !DllAgent.needUpdate(context) && !DllAgent.loadCerCfg(context, null).equals("[]"));
    }

    private static boolean logged(String msg) {
        // Compares whole messages, so any change to NetSec's log text fails these tests.
        return ShadowLog.getLogsForTag("NetSec").stream().anyMatch(item -> item.msg.equals(msg));
    }

    @Test
    public void initBringsKeysAndDomainConfig() throws Exception {
        assertFalse(DllAgent.needUpdate(context));
        JSONArray cfg = new JSONArray(DllAgent.loadCerCfg(context, null));
        // publicKey holds the hex of a DER certificate, here the one SdkServer loads from its key
        // store.
        byte[] der = ByteString.decodeHex(cfg.getJSONObject(0).getString("publicKey")).toByteArray();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        assertEquals("api.example", cfg.getJSONObject(0).getString("domain"));
        assertEquals("CN=api.example", cert.getSubjectX500Principal().getName());
    }

    @Test
    public void updateCfgThatFailsKeepsTheServersKeys() throws Exception {
        // An encrypted empty object, with DataAesEncryptor's leading byte dropped and then
        // Base64-encoded, carries no keys, and updateCfg rejects it with -1.
        byte[] noKeys = new DataAesEncryptor().encrypt("{}".getBytes());
        assertEquals(-1, DllAgent.updateCfg(context, Base64.getEncoder().encodeToString(Arrays.copyOfRange(noKeys, 1, noKeys.length))));
        // A text that is not such a body also gives -1.
        assertEquals(-1, DllAgent.updateCfg(context, "bm90IGEga2V5IHRleHQ="));

        // SdkServer's decrypt path opens texts with its version 3 key, so this round trip gives
        // kept back only if the keys fetched at init survived both rejected updates.
        String text = new String(DllAgent.protectBodys2(context, "kept".getBytes(), NetSec.ENC_LEVEL_MIN, 3));
        Request request = new Request.Builder().url("http://sec-test.example/test/decrypt?encodedData=" + text).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals("kept", new JSONObject(response.body().string()).getString("data"));
        }
    }

    @Test
    public void encAndDecAreUnderstoodByTheTestServer() throws Exception {
        NetSec.doEnc("hi there", NetSec.ENC_LEVEL_MIN);
        NetSec.doDec("hi back");
        // doEnc's check has the server decrypt the SDK's text; doDec's decrypts the server's, and
        // len 7 is the byte length of hi back.
        assertTrue(Wait.until(() -> logged("forceTest: dec by server return 200 body {\"data\":\"hi there\"}")));
        assertTrue(Wait.until(() -> logged("onResponse: dec test dec len 7 dec string hi back")));
    }

    @Test
    public void signatureIsVerifiedByTheTestServer() throws Exception {
        NetSec.doSignature("pay 10 to bob", NetSec.SIGN_LEVEL_MID);
        assertTrue(Wait.until(() -> logged("onResponse: {\"result\":true}")));
    }

    @Test
    public void serversSignatureChecksUnderKeyVersion3Only() throws Exception {
        NetSec.checkSign("pay 10 to bob", null);
        // SdkServer signs with its version 3 key; the line must read false false true, so of the
        // three results NetSec logs only the last accepts the signature.
        assertTrue(Wait.until(() -> logged("onResponse: 签名校验 return false false true")));
    }
}
