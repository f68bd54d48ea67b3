/*
 * Targets the /key/sync path and sends only the common fields that buildBody adds.
 */
package com.dortefen.xxzl.security.netapi;

public class DataUpdateApi extends BaseNetApi {

    public DataUpdateApi() {
        super("/key/sync", "SALT_PLACEHOLDER");
    }

    @Override
    public void buildBodyArgs() {
    }
}
