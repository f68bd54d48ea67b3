package com.dortefen.xxzl.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dortefen.xxzl.security.jni.DllAgent;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import okio.ByteString;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class NetSecTest {

    @BeforeClass
    public static void startServer() throws Exception {
        SdkServer.start();
    }

    @Test
    public void initBringsKeysAndDomainConfig() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetSec.init(context);
        for (int i = 0; i < 100 && (DllAgent.needUpdate(context) || DllAgent.loadCerCfg(context, null).equals("[]")); i++) {
            Thread.sleep(100);
        }
        assertFalse(DllAgent.needUpdate(context));
        JSONArray cfg = new JSONArray(DllAgent.loadCerCfg(context, null));
        byte[] der = ByteString.decodeHex(cfg.getJSONObject(0).getString("publicKey")).toByteArray();
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        assertEquals("CN=api.example", cert.getSubjectX500Principal().getName());
    }
}
