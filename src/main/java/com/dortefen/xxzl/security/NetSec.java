/*
 * Entry point of the network security layer. init stores the Android context, initializes the
 * native agent, then asks the server for domain configuration and, when the agent reports stale
 * keys, for new key data. Both replies arrive through callbacks that take the Base64 respBody
 * field from the JSON and pass that string unchanged to the native agent; the local AES decrypt
 * only feeds log lines. The public doEnc, doDec, doSignature and checkSign helpers run the native
 * encrypt, decrypt, sign and verify routines and also send the same data to test endpoints, whose
 * replies are only logged.
 */
package com.dortefen.xxzl.security;

import android.content.Context;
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
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class NetSec {

    /**
     * Encryption levels passed to the native agent; the interceptor uses ENC_LEVEL_MIN.
     */
    public static int ENC_LEVEL_MIN = 1;
    public static int ENC_LEVEL_MAX = 2;


    public static int SIGN_LEVEL_LOW = 1;
    public static int SIGN_LEVEL_MID = 2;
    public static int SIGN_LEVEL_MAX = 3;
    private static final String TAG = "NetSec";
    /**
     * Set by init; until then getContext falls back to XzNetSec's context.
     */
    private static Context ctx;

    public static Context getContext() {
        return ctx != null ? ctx : XzNetSec.getContext();
    }

    public static NetSec getInstance() {
        return gInstance;
    }

    private static NetSec gInstance = new NetSec();

    /**
     * The context must be stored before DllAgent.init and the two requests, because their
     * callbacks read it through getContext. Both request methods deliver results to callbacks, so
     * configuration may still be missing when init returns.
     */
    public static void init(Context ctx){
        NetSec.ctx = ctx;
        DllAgent.init(ctx);
        initDomains();
        initSafeKeys();
    }




    private static void initSafeKeys() {
        // The native agent decides whether the stored keys are stale; when they are not, no
        // request is made.
        if(needUpdateKeys()) {
            Log.i(TAG, "initSafeKeys: need update");
            DataUpdateApi updateApi = new DataUpdateApi();
            updateApi.doPost(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    NetLog.wtf(TAG, "update data net err");
                    NetLog.e(e);
                }

                @Override public void onResponse(Call call, XZResponse xzResponse) throws IOException {
                    if (!xzResponse.isSuccessful()) {
                        NetLog.wtf(TAG, "update data err response code:" + xzResponse.code() + " msg: " + xzResponse.message());
                        return;
                    }

                    try {
                        // JSON, Base64 or other errors fall to the catch below and are only
                        // printed, so the stored keys stay unchanged.
                        byte[] body = xzResponse.body().bytes();
                        JSONObject object = new JSONObject(new String(body));
                        String respBody = object.optString("respBody");
                        byte[] bdecode = Base64.getDecoder().decode(respBody);
                        // The decrypted bytes only supply a length for the log line; the native
                        // agent receives the Base64 text, not these bytes.
                        byte[] dec = new DataAesEncryptor().decrypt(bdecode);
                        Log.i(TAG, "update keys response " + bdecode.length + " "+ new String(bdecode).length()
                                + " " + (dec == null ? null : dec.length));
                        DllAgent.updateCfg(getContext(), respBody);
                    }catch (Throwable e){
                        e.printStackTrace();
                    }

                }
            });
        }else{
            Log.i(TAG, "initSafeKeys: no need update");
        }
    }

    /**
     * Saves a fixed domain configuration and a fixed key blob through the native agent, first
     * decrypting the key blob locally just to log its length and text.
     */
    private static void forceTest(){
        String resTest = "PQA3uGONmhIobdOMtRm52Fu2XMBf76huAPmtxkXB4ZM7MjIy0Ze09z1+zZhCnLeD3FEuogkYaDt8zuB7BVr/hHPNrKs5SltiT3kNWlYhpM1Fc63HCmKCiHGA4uTXHxrXvRmKTtdU0ICZA8hmCzK5S/OGC0xDw7FxMmz7YEmKCXRKwb0k5aeWs4xlDvB3aH3Sja8jkCqYVq+xSYOpnMusrWt+GmDbcssi//anVOn5DHDkcrQTzaFnbSWKXF6160I/";
        DllAgent.saveDomainCfg(getContext(), resTest);

        String keysTest = "PQA3uGONmhIobdOMtRm52Fu2XMBf76huAPmtxkXB4ZPjEGrnkpr8/cHYB4fo9D47FIoCFVmqoBDENdXaNbvd2ewdgg2TXaUfSBTwpL2cpF22FFZa6zpEgVNHpdSEyvaI+GtYmN9YopG6oGfsFI/ae5mJfcbcM/C7wxb8y4ww/chiLDx2IzgM2iQzg5qKYMZjyxaoMhLAW2An2n8YGB2zZfeKnhBoAhFfXgbQjTyMagUP+lSbt0b70sEu2Lxfv0V5khF4zlckeCh8pIG5LZKwOI3i3mHEAQQsaq6mxogRiNz3JwcyMW1UCIRQQqjCK+Z/lXNwuC/uVeR0m8sReMlAY4NLzcFwx7dM0+VJ0oMCyrFlEsw9McFd0X/GSEsfinUSpVa9jbUAxrmDZOnPMtdYcfZnAhtJHyHT8VMXXSIQWwUf/lvfne1LonZi1Bq+3gL6+uTwZOAKVtRdyUAqqV+7KamgNkOynKs59QRgB4qpN2zyAwkKop6Ka111jeeua0kjPSGe6W0AAuzHh+eFIq59tg==";
        byte[] bdecode = Base64.getDecoder().decode(keysTest);
        byte[] dec = new DataAesEncryptor().decrypt(bdecode);
        Log.i(TAG, "forceTest: decode " + bdecode.length + " dec " + dec.length + " " + new String(dec));
        DllAgent.updateCfg(getContext(), keysTest);
    }

    /**
     * Always requests the domain configuration, without the staleness check that initSafeKeys
     * makes.
     */
    private static void initDomains() {
        GetDomainCfgApi api = new GetDomainCfgApi();
        api.doPost(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                NetLog.wtf(TAG, "init domain sdk do get fail " + e.getMessage());
                NetLog.e(e);
            }

            @Override public void onResponse(Call call, XZResponse response) {
                if(!response.isSuccessful()){
                    NetLog.wtf(TAG, "init domain err response code:" + response.code() + " msg: " + response.message());
                    return;
                }

                try {
                    byte[] body = response.body().bytes();
                    // The raw reply and its decrypted form are logged only in debug builds.
                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "onResponse: " + new String(body));
                    }
                    JSONObject object = new JSONObject(new String(body));
                    String respBody = object.optString("respBody");
                    // 保存domain cfg
                    if (BuildConfig.DEBUG) {
                        byte[] bdecode = Base64.getDecoder().decode(respBody);
                        byte[] dec = new DataAesEncryptor().decrypt(bdecode);
                        Log.i(TAG, "init domain response " + bdecode.length + " "+ new String(bdecode).length()
                                + " " + (dec == null ? null : new String(dec)));
                    }
                    // The Base64 respBody text is stored as-is; if the field is absent, optString
                    // gives an empty string.
                    DllAgent.saveDomainCfg(getContext(), respBody);
                }catch (Throwable e){
                    e.printStackTrace();
                }
            }
        });
    }


    private static boolean needUpdateKeys() {
        return DllAgent.needUpdate(getContext());
    }

    /**
     * Encrypts srcData with the native agent at the given level in mode 3, then sends the
     * encrypted text to the test decrypt endpoint and logs its reply asynchronously.
     */
    public static String doEnc(String srcData, int level) {
        String testBody = new String(DllAgent.protectBodys2(getContext(), srcData.getBytes(), level, 3));
        Log.i(TAG, "forceTest: coded " + testBody);
        Log.i(TAG, "forceTest: start");
        OkHttpClient client = new OkHttpClient.Builder().build();
        // Keeps the text before the last '='. With no '=' at all, lastIndexOf is -1 and substring
        // throws. Example: 'QUJD=X' gives 'QUJD', while the request URL below uses 'QUJD=',
        // including the '='.
        String data = testBody.substring(0, testBody.lastIndexOf("="));
        byte[] decode = android.util.Base64.decode(data, android.util.Base64.NO_WRAP);
        // Turns a negative byte into its unsigned value. Byte 0x9C reads as -100, which is
        // 0xFFFFFF9C; XOR with 0xFFFFFF00 leaves 0x9C, which is 156.
        int b1 = decode[1];
        if(b1 < 0){
            b1 = 0xffffff00 ^ b1;
        }
        String dataDecode = new String(decode);
        Log.i(TAG, "forceTest: decode byte size " + decode.length + " data " + dataDecode);
        Request decRequest = new Request.Builder().url("http://sec-test.example/test/decrypt?encodedData=" + testBody.substring(0, testBody.lastIndexOf("=") + 1)).build();
        client.newCall(decRequest).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                Log.i(TAG, "forceTest: fail to dec body by server " + e.getMessage());
            }

            @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
                Log.i(TAG, "forceTest: dec by server return " + response.code() + " body " + response.body().string());
            }
        });
        // Returns before the server reply arrives; that reply only reaches the log.
        return data;
    }

    /**
     * Asks the test endpoint to encrypt srcData, and on reply decrypts the data field natively in
     * mode 3 and logs it. Separately, it returns the native mode-3 decryption of srcData itself.
     */
    public static String doDec(String srcData) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request encRequest = null;
        // The Java platform always supports UTF-8, so this catch is not reached and encRequest is
        // set.
        try {
            encRequest = new Request.Builder().url("http://sec-test.example/test/encrypt?plaintext=" + URLEncoder.encode(srcData,
                    "UTF-8")).build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.newCall(encRequest).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                Log.i(TAG, "forceTest: fail to enc body by server " + e.getMessage());

            }

            @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    String b64 = body.optString("data");

                    byte[] dec = DllAgent.parseBody2(getContext(), b64.getBytes(), 3);
                    Log.i(TAG, "onResponse: dec test dec len " + dec.length + " dec string " + new String(dec));

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        return new String(DllAgent.parseBody2(getContext(), srcData.getBytes(), 3));
    }


    /**
     * Signs srcData natively at the given level in mode 3 and returns the signature at once. The
     * same data and signature go to the test verification endpoint, whose JSON reply is only
     * logged.
     */
    public static String doSignature(String srcData, int level) {
        String signature = new String(DllAgent.doSig(getContext(), level, srcData.getBytes(), 3));

        OkHttpClient client = new OkHttpClient.Builder().build();
        Request encRequest = null;
        try {
            encRequest = new Request.Builder().url("http://sec-test.example/test/verifySign?plaintext=" + URLEncoder.encode(srcData,
                    "UTF-8") + "&signInfo=" + signature).build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.newCall(encRequest).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                Log.i(TAG, "forceTest: fail to enc body by server " + e.getMessage());
            }

            @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    Log.i(TAG, "onResponse: " + body.toString());

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        return signature;
    }

    /**
     * Has the test endpoint sign srcData, then verifies the returned Base64 signature natively at
     * levels 1, 2 and 3 and logs the three results.
     */
    public static boolean checkSign(String srcData, String srcSign) {
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request encRequest = null;
        try {
            encRequest = new Request.Builder().url("http://sec-test.example/test/doSign?plaintext=" +
                    URLEncoder.encode(srcData, "UTF-8")).build();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.newCall(encRequest).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call call, IOException e) {
                Log.i(TAG, "forceTest: fail to enc body by server " + e.getMessage());
            }

            @Override public void onResponse(okhttp3.Call call, Response response) throws IOException {
                try {
                    JSONObject body = new JSONObject(response.body().string());
                    Log.i(TAG, "onResponse: " + body.toString());
                    byte[] decode = android.util.Base64.decode(body.optString("data"), android.util.Base64.NO_WRAP);


                    // The same data and signature are checked at each level, so the log line shows
                    // the result for every level side by side.
                    boolean v1Ok = DllAgent.checkSign(getContext(), srcData.getBytes(), decode, 1);
                    boolean v2Ok = DllAgent.checkSign(getContext(), srcData.getBytes(), decode, 2);
                    boolean v3Ok = DllAgent.checkSign(getContext(), srcData.getBytes(), decode, 3);

                    Log.i(TAG, "onResponse: 签名校验 return " + v1Ok + " " + v2Ok + " " + v3Ok);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Always returns false at once; the verification results exist only in the log.
        return false;
    }
}
