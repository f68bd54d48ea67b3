/*
 * Bridges to the native library "xzNetSc", which is loaded the first time the class is used. It
 * declares native entry points for encryption, parsing, signing, checking and config storage. init
 * guards nativeInit so it runs once.
 */
package com.dortefen.xxzl.security.jni;

import android.content.Context;

public class DllAgent {

    /**
     * Set only after nativeInit returns. A call with a null context leaves it false, so a later
     * call can still initialize.
     */
    private static boolean hasInit = false;

    static {
        // If the library cannot be loaded, UnsatisfiedLinkError is thrown during class
        // initialization.
        System.loadLibrary("xzNetSc");
    }

    public static void init(Context ctx) {
        if (hasInit || ctx == null) {
            return;
        }
        nativeInit(ctx);
        hasInit = true;
    }

    public static native void nativeInit(Context ctx);

    public static native byte[] protectBodys(Context ctx, byte[] src, String url, boolean check);

    public static native byte[] parseFile(byte[] src, String info);

    public static native byte[] parseBody(byte[] src, String info);

    public static native void saveDomainCfg(Context ctx, String respBody);

    public static native int updateCfg(Context ctx, String base64Data);

    public static native byte[] protectBodys2(Context ctx, byte[] src, int encLevel,int version);

    public static native byte[] parseBody2(Context ctx, byte[] src, int version);

    public static native byte[] doSig(Context ctx, int sigLevel, byte[] src, int version);

    public static native boolean checkSign(Context ctx, byte[] src, byte[] sig, int version);

    public static native boolean needUpdate(Context ctx);

    public static native String loadCerCfg(Context ctx,byte[] cerBytes);
}
