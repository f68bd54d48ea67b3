/*
 * Keeps a single shared instance that starts the native security layer and then does encryption,
 * decryption, signing and signature checks through it, keyed by numbered key versions. init stores
 * the Context in a static field, starts the native side once, and then sends two asynchronous
 * requests. One fetches the domain configuration. The other is a key sync, sent only when the
 * native side reports its keys are stale. Each request hands the response's "respBody" text to
 * native storage. Each crypto method tries key versions in a fixed order and moves to the next one
 * when a result is empty or false. init must run first, because every method reads the stored
 * Context.
 */
package com.dortefen.xxzl.security;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dortefen.xxzl.DataAesEncryptor;
import com.dortefen.xxzl.security.jni.DllAgent;
import com.dortefen.xxzl.security.log.NetLog;
import com.dortefen.xxzl.security.netapi.DataUpdateApi;
import com.dortefen.xxzl.security.netapi.GetDomainCfgApi;
import com.dortefen.xxzl.xznet.Call;
import com.dortefen.xxzl.xznet.Callback;
import com.dortefen.xxzl.xznet.XZResponse;
import com.xxzl.support.httpsecurite.BuildConfig;

import java.io.IOException;
import java.util.Base64;

import org.json.JSONObject;

public class XzNetSec {

    /**
     * Values for the level argument: doEnc takes 1–2 and doSign takes 1–3; they are passed
     * straight to the native calls.
     */
    public static int ENC_LEVEL_MIN = 1;
    public static int ENC_LEVEL_MAX = 2;
    public static int SIGN_LEVEL_LOW = 1;
    public static int SIGN_LEVEL_MID = 2;
    public static int SIGN_LEVEL_MAX = 3;

    private static final String TAG = "NetSec";

    /**
     * Null until init runs; the crypto methods and both network callbacks read it through
     * getContext.
     */
    private static Context ctx;

    public static Context getContext() {
        return ctx;
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static XzNetSec gInstance = new XzNetSec();

    public static XzNetSec getInstance() {
        return gInstance;
    }

    /**
     * The Context is stored before the network calls start because their callbacks read it back.
     * DllAgent.init skips a null or repeated context, but the domain request is sent again on
     * every call to init.
     */
    public void init(Context ctx) {
        XzNetSec.ctx = ctx;
        DllAgent.init(ctx);
        initDomains();
        initSafeKeys();
    }

    private void initSafeKeys() {
        updateSafeKeys();

    }

    /**
     * The check is synchronous, but the sync itself only starts a POST and returns. The keys
     * change later, inside the callback, through DllAgent.updateCfg.
     */
    private void updateSafeKeys() {
        if (needUpdateKeys()) {
            Log.i(TAG, "initSafeKeys: need update");
            DataUpdateApi updateApi = new DataUpdateApi();
            updateApi.doPost(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    NetLog.wtf(TAG, "update data net err");
                    NetLog.e(e);
                }

                @Override
                public void onResponse(Call call, XZResponse xzResponse) throws IOException {
                    // An unsuccessful response is logged with its code and message, and the stored
                    // keys stay as they were.
                    if (!xzResponse.isSuccessful()) {
                        NetLog.wtf(TAG, "update data err response code:" + xzResponse.code() + " msg: " + xzResponse.message());
                        return;
                    }
                    try {
                        byte[] body = xzResponse.body().bytes();
                        JSONObject object = new JSONObject(new String(body));
                        // optString yields an empty string when the field is missing, and that
                        // empty text is still passed to the native side.
                        String respBody = object.optString("respBody");
                        DllAgent.updateCfg(XzNetSec.getContext(), respBody);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Runs on every init, unlike the key sync, which depends on needUpdate.
     */
    private void initDomains() {
        GetDomainCfgApi api = new GetDomainCfgApi();
        api.doPost(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                NetLog.wtf(TAG, "init domain sdk do get fail " + e.getMessage());
                NetLog.e(e);
            }

            @Override
            public void onResponse(Call call, XZResponse response) {
                if (!response.isSuccessful()) {
                    NetLog.wtf(TAG, "init domain err response code:" + response.code() + " msg: " + response.message());
                    return;
                }
                try {
                    byte[] body = response.body().bytes();
                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "onResponse: " + new String(body));
                    }
                    JSONObject object = new JSONObject(new String(body));
                    String respBody = object.optString("respBody");
                    // Decoding here is only for the debug log line below; the native store receives
                    // the original Base64 text.
                    if (BuildConfig.DEBUG) {
                        byte[] decode = Base64.getDecoder().decode(respBody);
                        byte[] dec = new DataAesEncryptor().decrypt(decode);
                        Log.i(TAG, "init domain response " + decode.length + " " + new String(decode).length() + " " + (dec == null ? null : new String(dec)));
                    }
                    // Stores the Base64 text exactly as it arrived in the response.
                    DllAgent.saveDomainCfg(XzNetSec.getContext(), respBody);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean needUpdateKeys() {
        return DllAgent.needUpdate(getContext());
    }

    /**
     * Checks for a key refresh first, then tries version 1 and falls back to version 3; version 2
     * is never used for encryption. If both attempts give nothing, the returned string is empty.
     */
    public String doEnc(String srcData, int level) {
        updateSafeKeys();
        // getBytes and new String both use the platform default charset, which is UTF-8 on
        // Android. An empty native result becomes "", which triggers the fallback.
        String encBody = new String(DllAgent.protectBodys2(getContext(), srcData.getBytes(), level, 1));
        if (TextUtils.isEmpty(encBody)) {
            NetLog.wtf("enc", "v1 key fail");
            encBody = new String(DllAgent.protectBodys2(getContext(), srcData.getBytes(), level, 3));
            if (TextUtils.isEmpty(encBody)) {
                NetLog.wtf("enc", "v3 key fail");
            }
        }
        return encBody;
    }

    /**
     * Unlike doEnc and doSign, it does no refresh check up front. A refresh happens only after
     * versions 1 and 2 have both failed.
     */
    public String doDec(String srcData) {

        String decBody = new String(DllAgent.parseBody2(getContext(), srcData.getBytes(), 1));
        if (TextUtils.isEmpty(decBody)) {
            NetLog.wtf("dec", "v1 key fail");
            decBody = new String(DllAgent.parseBody2(getContext(), srcData.getBytes(), 2));
            if (TextUtils.isEmpty(decBody)) {
                NetLog.wtf("dec", "v2 key fail");
                updateSafeKeys();
                // This retry runs right after updateSafeKeys returns. It sees new keys only if the
                // sync has already stored them by then.
                decBody = new String(DllAgent.parseBody2(getContext(), srcData.getBytes(), 1));
                if (TextUtils.isEmpty(decBody)) {
                    NetLog.wtf("dec", "new v1 key fail");
                }
            }
        }
        return decBody;
    }

    /**
     * Tries versions 1, 2 and 3 in turn and returns the first signature that is not empty, or ""
     * if all three fail.
     */
    public String doSign(String srcData, int level) {
        updateSafeKeys();
        String signature = new String(DllAgent.doSig(getContext(), level, srcData.getBytes(), 1));
        if (TextUtils.isEmpty(signature)) {
            NetLog.wtf("doSign", "v1 key fail");
            signature = new String(DllAgent.doSig(getContext(), level, srcData.getBytes(), 2));
            if (TextUtils.isEmpty(signature)) {
                NetLog.wtf("doSign", "v2 key fail");
                signature = new String(DllAgent.doSig(getContext(), level, srcData.getBytes(), 3));
                if (TextUtils.isEmpty(signature)) {
                    NetLog.wtf("doSign", "v3 key fail");
                }
            }
        }
        return signature;
    }

    /**
     * Follows the same order as doDec: version 1, then version 2, then a key refresh and one more
     * try with version 1.
     */
    public boolean checkSign(String srcData, String srcSign) {
        boolean ret = DllAgent.checkSign(getContext(), srcData.getBytes(), srcSign.getBytes(), 1);
        if (!ret) {
            NetLog.wtf("checkSign", "v1 key fail");
            ret = DllAgent.checkSign(getContext(), srcData.getBytes(), srcSign.getBytes(), 2);
            if (!ret) {
                NetLog.wtf("checkSign", "v2 key fail");
                updateSafeKeys();
                ret = DllAgent.checkSign(getContext(), srcData.getBytes(), srcSign.getBytes(), 1);
                if (!ret) {
                    NetLog.wtf("checkSign", "new v1 key fail");
                }
            }
        }
        return ret;
    }


}
