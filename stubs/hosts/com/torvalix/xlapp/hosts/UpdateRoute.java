/*
 * Stand-in for the vendor's update server http://app.vendor.example: GET /update/checkversion.txt
 * (zh) and /update/checkversion_en.txt (other locales) answer the gb2312 XML list the app reads,
 * with one <li> offering a version (id = versionCode, pic = the APK's URL, date = yyyy-MM-dd after
 * which the offer ends, info = release notes); GET of that APK URL answers the APK bytes it holds.
 * By default it offers the app's own version (300, AndroidManifest), so a normal start says
 * nothing; a test sets another offer (offer), and reset() brings the default back.
 */
package com.torvalix.xlapp.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateRoute implements StandInServer.Route {

    public static final String HOST = "app.vendor.example";
    /** The versionCode of the app itself (AndroidManifest). */
    public static final int APP_VERSION = 300;

    private static final Charset GB2312 = Charset.forName("gb2312");

    private int versionCode;
    private String expires;
    private String notes;
    private byte[] apk;

    UpdateRoute() {
        reset();
    }

    /** The update server of the running stand-in server. */
    public static UpdateRoute get() throws IOException {
        return (UpdateRoute) StandInServer.start().routeOf(HOST);
    }

    /** Offers the app's own version again, valid for a year, with a small APK. */
    public synchronized void reset() {
        offer(APP_VERSION, LocalDate.now().plusYears(1).toString(), "修复已知问题。", apkOf(APP_VERSION));
    }

    /**
     * Offers a version: its versionCode, the yyyy-MM-dd date the offer ends, the release notes and
     * the bytes of its APK.
     */
    public synchronized void offer(int versionCode, String expires, String notes, byte[] apk) {
        this.versionCode = versionCode;
        this.expires = expires;
        this.notes = notes;
        this.apk = apk.clone();
    }

    /** The URL the offer names for its APK. */
    public synchronized String apkUrl() {
        return "http://" + HOST + apkPath();
    }

    /** The bytes served at apkUrl(). */
    public synchronized byte[] apk() {
        return apk.clone();
    }

    /** An APK-like zip of a version: one manifest entry naming the package and versionCode. */
    public static byte[] apkOf(int versionCode) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                zip.write(("<manifest package=\"com.torvalix.xlapp\" android:versionCode=\"" + versionCode + "\"/>")
                        .getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private String apkPath() {
        return "/update/xlapp_" + versionCode + ".apk";
    }

    @Override
    public void handle(HttpExchange exchange, URI uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        byte[] body;
        String type;
        synchronized (this) {
            if (path.equals("/update/checkversion.txt") || path.equals("/update/checkversion_en.txt")) {
                body = list().getBytes(GB2312);
                type = "text/plain; charset=gb2312";
            } else if (path.equals(apkPath())) {
                body = apk.clone();
                type = "application/vnd.android.package-archive";
            } else {
                body = null;
                type = null;
            }
        }
        if (body == null) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        } else {
            StandInServer.send(exchange, 200, type, body);
        }
    }

    private String list() {
        return "<?xml version=\"1.0\" encoding=\"gb2312\"?>\r\n"
                + "<list>\r\n"
                + "<nowpage>1</nowpage>\r\n"
                + "<maxpage>1</maxpage>\r\n"
                + "<record_count>1</record_count>\r\n"
                + "<li>\r\n"
                + "<id>" + versionCode + "</id>\r\n"
                + "<name>小狼</name>\r\n"
                + "<pic>" + apkUrl() + "</pic>\r\n"
                + "<dpic></dpic>\r\n"
                + "<like_count>0</like_count>\r\n"
                + "<nolike_count>0</nolike_count>\r\n"
                + "<use_count>0</use_count>\r\n"
                + "<click_count>0</click_count>\r\n"
                + "<date>" + expires + "</date>\r\n"
                + "<info>" + notes.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</info>\r\n"
                + "<tags>xlapp</tags>\r\n"
                + "</li>\r\n"
                + "</list>\r\n";
    }
}
