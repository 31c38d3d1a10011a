/*
 * Envelope whose retValue holds only a token; getRetValue returns null when the field was never
 * set, so check it before calling getToken.
 */
package com.torvalix.xlapp.net.result;

/**
 * 一般接口的返回，登录时 retValue 带 token
 */
public class CommonResult extends BaseResult {

    private RetValue retValue;

    public RetValue getRetValue() {
        return retValue;
    }

    public static class RetValue {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
