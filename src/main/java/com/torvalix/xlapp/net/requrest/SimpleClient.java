/*
 * Sends GET and form POST requests through one lazily built OkHttpClient and returns the body
 * text. The client and JSESSIONID are static, so every instance shares one client and one session
 * cookie, and so does UploadUtil through execute. execute attaches the cookie to each request and
 * picks up a new one from each response.
 */
package com.torvalix.xlapp.net.requrest;

import com.torvalix.xlapp.exception.NoConnectException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 简单的 HTTP 客户端：GET/POST 返回响应文本，并保持会话 Cookie
 */
public class SimpleClient {

    public static String JSESSIONID = null;

    private static OkHttpClient httpClient;

    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    public String doGet(String url, Map<String, String> params) throws IOException, NoConnectException {
        String query = NetUtils.formatPostData(params);
        // Empty params leave url unchanged; otherwise "?" and the encoded pairs are appended.
        return execute(new Request.Builder().url(query.length() == 0 ? url : url + "?" + query));
    }

    public String doPost(String url, String body) throws IOException, NoConnectException {
        // body is sent as given, so it should already be encoded, e.g. by NetUtils.formatPostData.
        return execute(new Request.Builder().url(url).post(RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded; charset=UTF-8"), body)));
    }

    String execute(Request.Builder builder) throws IOException, NoConnectException {
        if (JSESSIONID != null) {
            builder.header("Cookie", JSESSIONID);
        }
        try (Response response = getHttpClient().newCall(builder.build()).execute()) {
            for (String cookie : response.headers("Set-Cookie")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    // Keeps only the name=value part: "JSESSIONID=abc; Path=/" is stored as
                    // "JSESSIONID=abc".
                    JSESSIONID = cookie.trim().split(";")[0];
                }
            }
            // Any status code returns its body text, and null only when there is no body; the try
            // block closes the response after reading.
            return response.body() == null ? null : response.body().string();
        } catch (ConnectException | UnknownHostException e) {
            // Only refused connections and unknown hosts become NoConnectException; other
            // IOExceptions, such as read timeouts, propagate.
            throw new NoConnectException(NoConnectException.NO_CONNECTION_EXCEPTION_CODE);
        }
    }
}
