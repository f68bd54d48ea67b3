package com.dortefen.xxzl.security.netapi;

public class LogReportApi extends BaseNetApi {

    /**
     * logContent is not added to the body; only the common fields are sent.
     */
    public LogReportApi(String logContent) {
        super("/log/report", "SALT_PLACEHOLDER");
    }

    @Override
    public void buildBodyArgs() {

    }
}
