/*
 * Wraps one OkHttp call for SDK code: execute runs it on the calling thread, and enqueue runs it
 * in the background and passes this wrapper, not OkHttp's call, to the SDK's Callback.
 */
package com.dortefen.xxzl.xznet;

import java.io.IOException;

/**
 * One request, run at once or in the background.
 */
public class Call {

    private final okhttp3.Call call;

    Call(okhttp3.Call call) {
        this.call = call;
    }

    public XZResponse execute() throws IOException {
        return new XZResponse(call.execute());
    }

    public void enqueue(final Callback callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(Call.this, e);
            }

            @Override public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                // The response is closed as soon as onResponse returns, so a callback must read
                // the body inside that method.
                try (XZResponse xzResponse = new XZResponse(response)) {
                    callback.onResponse(Call.this, xzResponse);
                }
            }
        });
    }
}
