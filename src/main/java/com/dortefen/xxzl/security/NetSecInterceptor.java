/*
 * OkHttp interceptor that pins server certificates and encrypts and decrypts message bodies
 * through the native agent. Each call first checks the TLS peer certificates against a pinner
 * built from the native certificate configuration. It then replaces the request body with its
 * native mode-1 encryption, sends it, and decrypts the response body. When decryption yields
 * nothing and the agent reports stale configuration, it fetches new configuration synchronously,
 * rebuilds the shared pinner and retries once.
 */
package com.dortefen.xxzl.security;

import android.util.Log;

import com.dortefen.xxzl.security.jni.DllAgent;
import com.dortefen.xxzl.security.log.NetLog;
import com.dortefen.xxzl.security.netapi.DataUpdateApi;
import com.dortefen.xxzl.xznet.XZResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetSecInterceptor implements Interceptor {
    private static final String TAG = "NetSecInterceptor";

    /**
     * A pin mismatch in checkSSL throws here, before the request is sent.
     */
    @Override public Response intercept(Chain chain) throws IOException {

        checkSSL(chain);

        Response resp = chain.proceed(protectBody(chain));
        if (resp != null) {
            // bytes() reads the whole body and consumes it, so every path that returns rebuilds
            // the response with a new body.
            byte[] oldBody = resp.body().bytes();
            byte[] newBody = DllAgent.parseBody2(NetSec.getContext(), oldBody, 1);
            // Null or empty output means none of the local keys decrypted the body. With stale
            // configuration, one synchronous update and retry is made; otherwise the call fails
            // with an IOException wrapping InvalidKeyException.
            if(newBody == null || newBody.length == 0){
                if(needUpdateCfg()){
                    updateCfg();
                    // 再次尝试解码
                    newBody = DllAgent.parseBody2(NetSec.getContext(), oldBody, 1);
                }else{
                    NetLog.wtf(TAG, "parse body fail. may be hacker attack us");
                    throw new IOException(new InvalidKeyException("本地密钥全错，可能受到攻击"));
                }
            }

            if(newBody != null && newBody.length > 0) {
                resp = resp.newBuilder().body(ResponseBody.create(resp.body().contentType(), newBody)).build();
            }else{
                // The retry also failed, so the original undecrypted bytes are passed through
                // instead of failing the call.
                Log.e(TAG, "intercept: new body null");
                resp = resp.newBuilder().body(ResponseBody.create(resp.body().contentType(), oldBody)).build();
            }
        }
        return resp;
    }

    /**
     * Runs synchronously on the calling thread, so the intercepted call waits for it. Any failure
     * is only logged and the old configuration stays in place. The pinner is rebuilt only after
     * the native config was updated, and the finally block closes the update response on every
     * path.
     */
    private void updateCfg() {
        DataUpdateApi updateApi = new DataUpdateApi();
        XZResponse response = null;
        try {
            response = updateApi.doPostSync();
            if(response == null || !response.isSuccessful()){
                NetLog.wtf(TAG, "update cfg fail response: " + (response == null ? "null" : response.code()));
                return;
            }
            JSONObject jsonObject = new JSONObject(response.body().string());
            DllAgent.updateCfg(NetSec.getContext(), jsonObject.optString("respBody"));
            updatePinner();
        } catch (Throwable e) {
            NetLog.wtf(TAG, "update cfg net exception " + e.getMessage());
            NetLog.e(e);
        }finally {
            if(response != null){
                response.close();
            }
        }
    }


    private boolean needUpdateCfg() {
        return DllAgent.needUpdate(NetSec.getContext());
    }


    /**
     * Requests without a body pass unchanged. Otherwise the body is copied into a buffer,
     * encrypted natively at ENC_LEVEL_MIN in mode 1, and re-created with the same method and
     * content type. If copying fails, the original request is sent.
     */
    private Request protectBody(Chain chain) {
        RequestBody body = chain.request().body();
        if (body == null) {
            return chain.request();
        }

        if (!needBodyProtect()) {
            return chain.request();
        }

        Request.Builder requestBuilder = chain.request().newBuilder();
        // 报文体不是null，需要加密
        Buffer buffer = new Buffer();
        try {
            body.writeTo(buffer);
        } catch (Throwable e) {
            e.printStackTrace();
            NetLog.wtf(TAG, "fail to copy original body " + e.getMessage());
            buffer.close();
            return chain.request();
        }
        requestBuilder.method(chain.request().method(), RequestBody.create(body.contentType(),
                new String(DllAgent.protectBodys2(NetSec.getContext(), buffer.readByteArray(), NetSec.ENC_LEVEL_MIN, 1))));
        buffer.close();
        return requestBuilder.build();
    }

    /**
     * 是否需要加密
     */
    private boolean needBodyProtect() {
        // Always true, so every request that has a body is encrypted.
        return true;
    }

    private Request checkSSL(Chain chain) throws IOException {
        if (!needCheckSSL()) {
            return chain.request();
        }

        // The pins are built once and reused until updatePinner clears them.
        initPinner();
        // Only a network interceptor sees the connection, and only TLS has a handshake to check.
        if (chain.connection() != null && chain.connection().handshake() != null) {
            // check throws an IOException subclass when no configured pin for the host matches,
            // which fails the call; hosts without configured pins pass.
            pinner.check(chain.request().url().host(), chain.connection().handshake().peerCertificates());
        }
        // Logs the subject and issuer of each peer certificate. Any error here, including a
        // missing connection or handshake, is caught and only logged.
        try {
            for (Certificate certificate : chain.connection()
                    .handshake()
                    .peerCertificates()) {
                X509Certificate cer = (X509Certificate) certificate;
                HashMap<String, String> tempMap = new HashMap<String, String>();
                cer.getSubjectX500Principal().getName("RFC2253", tempMap);
                Log.i(TAG, "checkSSL: host name " + chain.request()
                        .url()
                        .host() + " dn " + cer.getSubjectDN().getName().split(",")[0].split("=")[1] + " issuer " + cer.getIssuerDN().getName());
            }
        } catch (Throwable e) {
            NetLog.e(e);
        }

        return chain.request();
    }

    /**
     * Shared by all interceptor instances; null means not yet built, or cleared for a rebuild.
     */
    private static CertificatePinner pinner;

    /**
     * Each config entry supplies a domain and a hex string holding an X.509 certificate; the pin
     * is OkHttp's sha256 hash of that certificate's public key. Entries that fail to parse are
     * skipped, and a null config yields a pinner with no pins.
     */
    private static void initPinner(){
        if(pinner != null){
            return;
        }
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        JSONArray cfg = loadCerCfg();
        if(cfg != null){
            Log.i(TAG, "initPinner: pinner json " + cfg.toString());
            for(int i = 0; i < cfg.length(); i++){
                byte[] binary = ByteString.decodeHex(cfg.optJSONObject(i).optString("publicKey")).toByteArray();
                try {
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(binary);
                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
                    String digest = CertificatePinner.pin(certificate);
                    Log.i(TAG, "initPinner: digist " + digest);
                    builder.add(cfg.optJSONObject(i).optString("domain"), digest);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        pinner = builder.build();
    }

    /**
     * Returns null when the native agent's text is not a JSON array.
     */
    private static JSONArray loadCerCfg() {
        String extend = "nothing";
        try {
            return new JSONArray(DllAgent.loadCerCfg(NetSec.getContext(), extend.getBytes()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Clearing the pinner first forces initPinner to rebuild from the newly stored configuration.
     */
    private static void updatePinner() {
        pinner = null;
        initPinner();
    }

    /**
     * Always true, so the pinning step runs for every call.
     */
    private boolean needCheckSSL() {
        return true;
    }
}
