/*
 * Base class for POST endpoints. Each subclass gives a path and fills bodyArgs in buildBodyArgs.
 * buildBody adds the OSType and bundleId fields, turns the map into JSON, and passes it to the
 * native protectBodys together with the path. It then sends the result as the Base64 form field
 * "reqBody". doPostSync blocks and returns the response, while doPost enqueues the request and
 * reports to a Callback.
 */
package com.dortefen.xxzl.security.netapi;

import android.util.Base64;

import com.dortefen.xxzl.security.NetSec;
import com.dortefen.xxzl.security.jni.DllAgent;
import com.dortefen.xxzl.security.log.NetLog;
import com.dortefen.xxzl.xznet.Callback;
import com.dortefen.xxzl.xznet.FormBody;
import com.dortefen.xxzl.xznet.XZHttpClient;
import com.dortefen.xxzl.xznet.XZRequest;
import com.dortefen.xxzl.xznet.XZRequestBody;
import com.dortefen.xxzl.xznet.XZResponse;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseNetApi {

    private static final String TAG = "BaseNetApi";

    protected String url;
    private String bodySalt;

    public BaseNetApi(String url, String bodySalt) {
        this.url = url;
        this.bodySalt = bodySalt;
    }

    public String getUrl() {
        return url;
    }

    private String DBG_HOST = "http://debug.example:8080";
    private String ONLINE_HOST = "https://api.example";
    private String baseUrl = ONLINE_HOST;
    /**
     * Held per instance and never cleared. Calling buildBody again runs buildBodyArgs over the
     * entries left from the previous call.
     */
    protected TreeMap<String, String> bodyArgs = new TreeMap<>();
    private SSLSocketFactory sslFactory = createSSLSocketFactory();
    protected XZHttpClient okHttpClient = new XZHttpClient.Builder().build();

    /**
     * Passing null trust managers selects the platform defaults. Any failure is swallowed, and the
     * method returns null.
     */
    private static SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // default trust managers: certificates are validated by the platform
            sc.init(null, null, new SecureRandom());

            ssfFactory = sc.getSocketFactory();
        } catch (Throwable t) {

        }

        return ssfFactory;
    }

    public XZResponse doPostSync() throws IOException {
        XZRequest request = new XZRequest.Builder()
                .url(baseUrl + url)
                .post(buildBody())
                .build();
        return okHttpClient.newCall(request).execute();

    }

    /**
     * Exceptions thrown while building or enqueuing reach the callback's onFailure, with no call.
     */
    public void doPost(Callback callback) {
        try {
            XZRequest request = new XZRequest.Builder()
                    .url(baseUrl + url)
                    .post(buildBody())
                    .build();

            okHttpClient.newCall(request).enqueue(callback);
        } catch (Throwable t) {
            NetLog.e(t);
            // The Throwable is wrapped as the cause of an IOException to match the onFailure
            // signature.
            callback.onFailure(null, new IOException(t));
        }


    }

    public abstract void buildBodyArgs();

    /**
     * Subclass fields are added first. OSType 2 and bundleId are put afterwards, so they overwrite
     * any subclass keys with the same names.
     */
    public XZRequestBody buildBody() {
        // build body
        buildBodyArgs();

        JSONObject object = new JSONObject(bodyArgs);

        try {
            object.put("OSType", 2);
            object.put("bundleId", NetSec.getContext().getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte[] encBuf = protectBodys(object.toString(), true);
        if (encBuf == null) {
            NetLog.wtf(TAG, "buildBody: faild " + url);
            // Returns null when the native protection gives nothing or throws.
            return null;
        }
        // NO_WRAP keeps the Base64 text on a single line, with no line breaks.
        return new FormBody.Builder()
                .add("reqBody", Base64.encodeToString(encBuf, Base64.NO_WRAP))
                .build();
    }

    protected byte[] protectBodys(String con, boolean check) {


        try {
            // The path alone is passed here, without baseUrl. Any Throwable, including native link
            // errors, gives a null result.
            return DllAgent.protectBodys(NetSec.getContext(), con.getBytes(), url, check);
        } catch (Throwable t) {
            NetLog.e(t);
        }
        return null;
    }
}
