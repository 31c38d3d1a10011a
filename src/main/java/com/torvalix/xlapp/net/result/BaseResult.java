/*
 * Envelope fields shared by each typed response below, each of which adds its own retValue;
 * retCode is also reachable as a public field.
 */
package com.torvalix.xlapp.net.result;

/**
 * 接口返回的公共部分：{"retCode":"1","retDesc":"…","retValue":…}
 * <p>
 * retCode 为 "1" 表示成功，否则 retDesc 是错误说明
 */
public class BaseResult {

    public String retCode;
    private String retDesc;

    public String getRetCode() {
        return retCode;
    }

    public String getRetDesc() {
        return retDesc;
    }
}
