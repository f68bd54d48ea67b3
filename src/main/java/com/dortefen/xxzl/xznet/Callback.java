/*
 * Receives Call.enqueue's outcome; each response is closed once onResponse returns.
 */
package com.dortefen.xxzl.xznet;

import java.io.IOException;

public interface Callback {

    void onFailure(Call call, IOException e);

    void onResponse(Call call, XZResponse response) throws IOException;
}
