/*
 * Stand-in for the tile renderers the OSM map names: Google China (mt1-3.google.cn, lyrs=y|p|m
 * with &x=&y=&z=), OpenStreetMap ([a|b|c.]tile.openstreetmap.org/z/x/y.png) and OpenCycleMap
 * ([a|b|c.]tile.opencyclemap.org/cycle/z/x/y.png). Every tile is a small plain PNG, one solid
 * colour per renderer, made here; it counts the tiles it has served per host.
 */
package com.torvalix.xlapp.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class MapTiles implements StandInServer.Route {

    public static final String[] GOOGLE = {"mt1.google.cn", "mt2.google.cn", "mt3.google.cn"};
    public static final String[] OSM = {"tile.openstreetmap.org", "a.tile.openstreetmap.org",
            "b.tile.openstreetmap.org", "c.tile.openstreetmap.org"};
    public static final String[] CYCLE = {"tile.opencyclemap.org", "a.tile.opencyclemap.org",
            "b.tile.opencyclemap.org", "c.tile.opencyclemap.org"};

    private final byte[] png;
    private final Map<String, AtomicInteger> served = new ConcurrentHashMap<String, AtomicInteger>();

    private MapTiles(int rgb) {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        png = out.toByteArray();
    }

    /** Registers the three renderers on the server. */
    static void register(StandInServer server) {
        MapTiles google = new MapTiles(0x3a6b35);
        MapTiles osm = new MapTiles(0xf2efe9);
        MapTiles cycle = new MapTiles(0xd8e8c8);
        for (String host : GOOGLE) {
            server.route(host, google);
        }
        for (String host : OSM) {
            server.route(host, osm);
        }
        for (String host : CYCLE) {
            server.route(host, cycle);
        }
    }

    /** Tiles served so far for the given host names, all renderers of the running server. */
    public static int served(String... hosts) throws IOException {
        int n = 0;
        for (String host : hosts) {
            AtomicInteger c = ((MapTiles) StandInServer.start().routeOf(host)).served.get(host);
            n += c == null ? 0 : c.get();
        }
        return n;
    }

    @Override
    public void handle(HttpExchange exchange, URI uri) throws IOException {
        String host = uri.getHost() != null ? uri.getHost()
                : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
        String path = uri.getRawPath();
        boolean google = host.endsWith("google.cn") && path.startsWith("/vt/") && path.contains("&x=")
                && path.contains("&y=") && path.contains("&z=");
        boolean xyz = path.matches("(/cycle)?/\\d+/\\d+/\\d+\\.png");
        if (!"GET".equals(exchange.getRequestMethod()) || !(google || xyz)) {
            StandInServer.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        served.computeIfAbsent(host, h -> new AtomicInteger()).incrementAndGet();
        StandInServer.send(exchange, 200, "image/png", png);
    }
}
