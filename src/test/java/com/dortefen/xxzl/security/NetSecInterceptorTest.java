/*
 * Starts NetSec while SdkServer is not yet running, waits for NetSec to log that its data update
 * failed, then starts the server and sends one request through NetSecInterceptor; it passes when,
 * after that request, DllAgent no longer needs an update.
 */
package com.dortefen.xxzl.security;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.dortefen.xxzl.security.jni.DllAgent;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.SdkServer;

/**
 * NetSecInterceptor while no keys are held: the SDK server was down when the SDK started.
 */
@RunWith(RobolectricTestRunner.class)
public class NetSecInterceptorTest {

    @Test
    public void fetchesTheKeysWhenAnAnswerDoesNotDecrypt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NetSec.init(context);
        Wait.until(() -> ShadowLog.getLogsForTag("NetSec").stream().anyMatch(item -> item.msg.equals("update data net err")));
        SdkServer.start();

        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new NetSecInterceptor()).build();
        // SdkServer seals this answer with its version 3 key; only the interceptor's handling of
        // it matters, so the response is closed unread.
        client.newCall(new Request.Builder().url("http://sec-test.example/test/encrypt?plaintext=x").build()).execute().close();
        assertFalse(DllAgent.needUpdate(context));
    }
}
