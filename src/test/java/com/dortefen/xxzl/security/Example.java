/*
 * Runs the SDK end to end in one Robolectric test that prints its results instead of asserting
 * them: it starts SdkServer, initialises XzNetSec and waits for its keys, round-trips text through
 * XzNetSec's encrypt, decrypt, sign and check calls, then sends a POST through NetSecInterceptor
 * and a log report through LogReportApi before firing NetSec's own checks.
 */
package com.dortefen.xxzl.security;

import android.content.Context;

import com.dortefen.xxzl.security.jni.DllAgent;
import com.dortefen.xxzl.security.netapi.LogReportApi;
import com.dortefen.xxzl.xznet.XZResponse;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.SdkServer;

/**
 * The SDK started as an app starts it: Robolectric stands in for the app and the server in stubs/
 * for the SDK's backends. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Sends Android log output, including the lines under the NetSec tag, to standard out.
        ShadowLog.stream = System.out;
        SdkServer.start();
        Context context = RuntimeEnvironment.getApplication();
        XzNetSec sec = XzNetSec.getInstance();
        sec.init(context);
        // init fetches the keys in the background; Wait gives up after ten seconds, and since its
        // result is ignored here, the test goes on either way rather than failing.
        Wait.until(() -> !DllAgent.needUpdate(context));

        String text = "hello, world";
        String enc = sec.doEnc(text, XzNetSec.ENC_LEVEL_MIN);
        System.out.println("XzNetSec.doEnc: " + enc);
        System.out.println("XzNetSec.doDec: " + sec.doDec(enc));
        String sign = sec.doSign(text, XzNetSec.SIGN_LEVEL_MAX);
        System.out.println("XzNetSec.doSign: " + sign);
        System.out.println("XzNetSec.checkSign: " + sec.checkSign(text, sign));

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetSecInterceptor()).build();
        Request request = new Request.Builder().url("http://sec-test.example/test/echo")
                .post(RequestBody.create(MediaType.get("text/plain"), "order=42&amount=10")).build();
        try (Response response = client.newCall(request).execute()) {
            System.out.println("POST /test/echo through NetSecInterceptor: " + response.code() + " " + response.body().string());
        }
        try (XZResponse response = new LogReportApi("example started").doPostSync()) {
            System.out.println("LogReportApi: " + response.code());
        }

        // NetSec's checks against the test server: their answers show in the log as they arrive.
        NetSec.doEnc(text, NetSec.ENC_LEVEL_MIN);
        NetSec.doDec(text);
        NetSec.doSignature(text, NetSec.SIGN_LEVEL_MID);
        NetSec.checkSign(text, null);
        // NetSec's checks answer asynchronously, so the test sleeps two seconds to let them finish
        // before it returns.
        Thread.sleep(2000);
    }
}
