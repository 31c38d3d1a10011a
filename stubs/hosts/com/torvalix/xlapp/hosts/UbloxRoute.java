/*
 * Stand-in for u-blox's A-GPS server http://alp.u-blox.com: GET / answers a page that names the
 * time of the current file as "time=<unix seconds>", GET /current_1d.alp answers that file. The
 * file is 500 bytes made once (a fixed seed), dated at the start of the hour the server started.
 */
package com.torvalix.xlapp.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class UbloxRoute implements StandInServer.Route {

    public static final String HOST = "alp.u-blox.com";

    private final long time = System.currentTimeMillis() / 1000 / 3600 * 3600;
    private final byte[] file = new byte[500];

    UbloxRoute() {
        new Random(1).nextBytes(file);
    }

    /** The A-GPS server of the running stand-in server. */
    public static UbloxRoute get() throws IOException {
        return (UbloxRoute) StandInServer.start().routeOf(HOST);
    }

    /** The current file's time, in unix seconds. */
    public long time() {
        return time;
    }

    /** The current file. */
    public byte[] file() {
        return file.clone();
    }

    @Override
    public void handle(HttpExchange exchange, URI uri) throws IOException {
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.isEmpty() || path.equals("/")) {
            String page = "<html><body><h1>AssistNow Offline</h1>\n<p>current_1d.alp time=" + time
                    + " size=" + file.length + "</p>\n</body></html>\n";
            StandInServer.send(exchange, 200, "text/html", page.getBytes(StandardCharsets.US_ASCII));
        } else if (path.equals("/current_1d.alp")) {
            StandInServer.send(exchange, 200, "application/octet-stream", file);
        } else {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
