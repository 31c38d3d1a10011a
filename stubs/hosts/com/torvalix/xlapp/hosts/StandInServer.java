/*
 * Stand-in for the outside HTTP servers the app names (account and track API, downloads, team
 * API, update check, A-GPS data, map tiles). Java's http(s).proxyHost/proxyPort point every
 * request of the app here, on 127.0.0.1; it routes on the request's host and answers from the
 * state it keeps. A host it does not serve gets 404.
 */
package com.torvalix.xlapp.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class StandInServer {

    /** Answers one request for a host. */
    public interface Route {
        void handle(HttpExchange exchange, URI uri) throws IOException;
    }

    private static StandInServer running;

    private final HttpServer server;
    private final Map<String, Route> routes = new HashMap<String, Route>();

    /** Starts the server on the proxy port that the build sets, once per process. */
    public static synchronized StandInServer start() throws IOException {
        if (running == null) {
            int port = Integer.parseInt(System.getProperty("http.proxyPort", "18080"));
            running = new StandInServer(port);
        }
        return running;
    }

    private StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                URI uri = exchange.getRequestURI();
                String host = uri.getHost() != null ? uri.getHost()
                        : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
                Route route = routeOf(host);
                if (route == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    route.handle(exchange, uri);
                }
            } finally {
                exchange.close();
            }
        });
        route(AccountApi.HOST, new AccountApi());
        MapTiles.register(this);
        server.setExecutor(null);
        server.start();
    }

    public synchronized void route(String host, Route route) {
        routes.put(host, route);
    }

    public synchronized Route routeOf(String host) {
        return routes.get(host);
    }

    public static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
