package com.dortefen.xxzl.xznet;

import okhttp3.OkHttpClient;

/**
 * The SDK's HTTP client; it hands each request on to OkHttp.
 */
public class XZHttpClient {

    private final OkHttpClient client;

    private XZHttpClient(OkHttpClient client) {
        this.client = client;
    }

    public Call newCall(XZRequest request) {
        return new Call(client.newCall(request.request));
    }

    public static class Builder {

        /**
         * Each build makes a separate OkHttpClient with OkHttp's default settings; no timeouts or
         * interceptors are set here.
         */
        public XZHttpClient build() {
            return new XZHttpClient(new OkHttpClient.Builder().build());
        }
    }
}
