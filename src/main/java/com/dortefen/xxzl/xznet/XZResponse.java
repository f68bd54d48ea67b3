/*
 * Wraps an OkHttp response and forwards each query to it; as a Closeable it works with
 * try-with-resources, which Call.enqueue uses to close each response, and with it the body, after
 * the callback.
 */
package com.dortefen.xxzl.xznet;

import java.io.Closeable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class XZResponse implements Closeable {

    private final Response response;

    XZResponse(Response response) {
        this.response = response;
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    public int code() {
        return response.code();
    }

    public String message() {
        return response.message();
    }

    public ResponseBody body() {
        return response.body();
    }

    @Override public void close() {
        response.close();
    }
}
