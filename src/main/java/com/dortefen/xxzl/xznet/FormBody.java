/*
 * Collects form fields in OkHttp's FormBody.Builder and wraps the built body as an XZRequestBody
 * that XZRequest.Builder.post can send; with a private constructor, build is the only way to get
 * one.
 */
package com.dortefen.xxzl.xznet;

/**
 * A form-encoded request body.
 */
public class FormBody extends XZRequestBody {

    private FormBody(okhttp3.FormBody body) {
        super(body);
    }

    public static class Builder {

        private final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

        public Builder add(String name, String value) {
            builder.add(name, value);
            return this;
        }

        public FormBody build() {
            return new FormBody(builder.build());
        }
    }
}
