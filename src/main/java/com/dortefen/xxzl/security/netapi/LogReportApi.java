package com.dortefen.xxzl.security.netapi;

public class LogReportApi extends BaseNetApi {

    private String logContent;

    /**
     * logContent is sent in the body under that key, beside the common fields.
     */
    public LogReportApi(String logContent) {
        super("/log/report", "SALT_PLACEHOLDER");
        this.logContent = logContent;
    }

    @Override
    public void buildBodyArgs() {
        bodyArgs.put("logContent", logContent);
    }
}
