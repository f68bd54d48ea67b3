/*
 * Holds the OkHttp body that XZRequest.Builder.post sends; FormBody supplies one.
 */
package com.dortefen.xxzl.xznet;

import okhttp3.RequestBody;

public class XZRequestBody {

    final RequestBody body;

    XZRequestBody(RequestBody body) {
        this.body = body;
    }
}
