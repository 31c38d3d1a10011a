package com.torvalix.xlapp.utils;

/**
 * HTTP 请求工具
 */
public class HttpTools {

    /**
     * GET 请求返回文本（行被拼接，不含换行；出错时为已读部分或空串）
     */
    public static String doGet(String url) {
        return new HttpDownloader().download(url);
    }
}
