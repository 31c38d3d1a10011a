/*
 * Stand-in for the Baidu navi SDK's BaiduMapAppNotSupportNaviException (the SDK is served by no
 * registry), written for this app's callers: no Baidu Maps app can take the navigation request.
 */
package com.baidu.mapapi.navi;

public class BaiduMapAppNotSupportNaviException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BaiduMapAppNotSupportNaviException(String message) {
        super(message);
    }
}
