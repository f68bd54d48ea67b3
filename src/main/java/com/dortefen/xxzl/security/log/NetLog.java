/*
 * Logging helpers: wtf always goes to Log.wtf, while e prints stack traces only in debug builds.
 */
package com.dortefen.xxzl.security.log;

import android.util.Log;

import com.xxzl.support.httpsecurite.BuildConfig;

public class NetLog {
    private static final String TAG = "NetLog";

    public static void e(Throwable throwable) {
        if (BuildConfig.DEBUG) {
            throwable.printStackTrace();
        }

    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }


}
