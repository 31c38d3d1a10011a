/*
 * Sends a blocking GET and reads the whole body into memory, then decodes it as text with the
 * charset named in the Content-Type header.
 */
package com.torvalix.xlapp.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 请求工具
 */
public class HttpTools {

    /**
     * GET 请求返回文本，按响应 Content-Type 的 charset 解码（没有时为 UTF-8）
     */
    public static String doGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Reading the header connects and sends the request, so the body read below comes from
            // that same response.
            String type = conn.getContentType();
            // Finds charset= without regard to case and keeps the text up to the next ';'. For
            // example, "text/html; charset=GBK; x=1" gives "GBK". A missing header or a missing
            // charset gives UTF-8.
            int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
            String charset = at < 0 ? "UTF-8" : type.substring(at + 8).split(";")[0].trim();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString(charset);
        } finally {
            // Runs even when reading throws, so the connection is always released.
            conn.disconnect();
        }
    }
}
