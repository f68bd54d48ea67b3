/*
 * Targets the /getconfig path and sends only the common fields that buildBody adds.
 */
package com.dortefen.xxzl.security.netapi;

public class GetDomainCfgApi extends BaseNetApi {

    public GetDomainCfgApi() {
        super("/getconfig", "SALT_PLACEHOLDER");
    }

    @Override
    public void buildBodyArgs() {
    }
}
