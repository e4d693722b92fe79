// Stand-in for the game server's web map: "/" answers 200 (the mod's warm-up request), and the
// geometry and social feeds answer geometry.json and social.json from a folder.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public final class MapServer {
    private MapServer() {
    }

    public static HttpServer start(int port, Path dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(exchange, new byte[0]));
        server.createContext("/map/map/geometry.json", exchange -> answer(exchange, Files.readAllBytes(dataDir.resolve("geometry.json"))));
        server.createContext("/api-proxy/v1/map/social", exchange -> answer(exchange, Files.readAllBytes(dataDir.resolve("social.json"))));
        server.start();
        System.out.println("[map server] listening on http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
