/*
 * Wraps an OkHttp Request made by its Builder; the package-visible field lets XZHttpClient.newCall
 * pass that request to OkHttp as it is.
 */
package com.dortefen.xxzl.xznet;

import okhttp3.Request;

public class XZRequest {

    final Request request;

    private XZRequest(Request request) {
        this.request = request;
    }

    public static class Builder {

        private final Request.Builder builder = new Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder post(XZRequestBody body) {
            builder.post(body.body);
            return this;
        }

        /**
         * OkHttp's build throws if url was never set.
         */
        public XZRequest build() {
            return new XZRequest(builder.build());
        }
    }
}
