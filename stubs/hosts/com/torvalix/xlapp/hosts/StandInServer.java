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
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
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
            sendAtLeastSlash();
        }
        return running;
    }

    /**
     * Through a proxy Java asks for "http://host" with an empty path, which HttpServer routes
     * nowhere (404); the phone's HttpURLConnection (OkHttp) always asks for at least "/". So http
     * URLs with an empty path get "/" here, once per process.
     */
    private static void sendAtLeastSlash() throws IOException {
        final URL plain = new URL("http://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return withPath(u).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                    return withPath(u).openConnection(proxy);
                }

                @Override
                protected int getDefaultPort() {
                    return 80;
                }

                private URL withPath(URL u) throws IOException {
                    String spec = u.toExternalForm();
                    if (u.getPath().isEmpty()) {
                        spec = "http://" + u.getAuthority() + "/" + (u.getQuery() != null ? "?" + u.getQuery() : "");
                    }
                    // a URL made in the context of plain keeps Java's own http handler
                    return new URL(plain, spec);
                }
            });
        } catch (Error alreadySet) {
            // another class loader of this process set it
        }
    }

    private StandInServer(int port) throws IOException {
        // Robolectric gives each kind of test its own class loader, so a server started under
        // another one may hold the port: it is stopped, and this one serves from now on.
        Object earlier = System.getProperties().get(HttpServer.class);
        if (earlier != null) {
            ((HttpServer) earlier).stop(0);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        System.getProperties().put(HttpServer.class, server);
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
        AccountApi accounts = new AccountApi();
        route(AccountApi.HOST, accounts);
        route(AccountApi.FILES_HOST, accounts::serveFile);
        route(UbloxRoute.HOST, new UbloxRoute());
        route(UpdateRoute.HOST, new UpdateRoute());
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
