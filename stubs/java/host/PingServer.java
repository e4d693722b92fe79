// Stand-in for the mod's ping server: a WebSocket server that keeps the shared state (whitelist,
// colour overrides, shared waypoints, factories, relationships) in memory, starting from a JSON
// file of the sync_data shape, answers sync, relays pings to every client and sends every client
// a fresh sync_data after each change. Started with a key, it ignores messages with another key.
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Keeps all the state in one JsonObject, which the synchronized syncData, change and state methods
 * guard, since onMessage runs on the socket library's threads. A sync answers only the asking
 * client, a ping is rebuilt from its five known fields and broadcast to every client including the
 * sender, and a known change rewrites the state, then broadcasts a full copy. Removals rebuild the
 * array without the matches; unknown types and messages without the right key are dropped without
 * a reply.
 */
public class PingServer extends WebSocketServer {
    private final JsonObject state;
    private final String key;

    public PingServer(int port, Path stateFile, String key) throws IOException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.state = JsonParser.parseString(Files.readString(stateFile)).getAsJsonObject();
        this.key = key;
        setReuseAddr(true);
        for (String list : List.of("sharedWaypoints", "factories")) if (!state.has(list)) state.add(list, new JsonArray());
        for (String map : List.of("colorOverrides", "relationships")) if (!state.has(map)) state.add(map, new JsonObject());
    }

    private synchronized String syncData() {
        JsonObject sync = state.deepCopy();
        sync.addProperty("type", "sync_data");
        return sync.toString();
    }

    @Override
    public void onMessage(WebSocket conn, String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        if (key != null && !(m.has("key") && key.equals(m.get("key").getAsString()))) return;
        String type = m.has("type") ? m.get("type").getAsString() : "";
        if (type.equals("sync")) {
            conn.send(syncData());
            return;
        }
        if (type.equals("ping")) {
            JsonObject ping = new JsonObject();
            ping.addProperty("type", "ping");
            for (String field : List.of("sender", "x", "y", "z", "duration")) if (m.has(field)) ping.add(field, m.get(field));
            broadcast(ping.toString());
            return;
        }
        if (change(type, m)) broadcast(syncData());
    }

    /** Applies one change to the state; false for a message type it does not know. */
    private synchronized boolean change(String type, JsonObject m) {
        switch (type) {
            case "share_waypoint" -> {
                JsonObject wp = new JsonObject();
                for (String field : List.of("name", "x", "y", "z", "sender")) wp.add(field, m.get(field));
                state.getAsJsonArray("sharedWaypoints").add(wp);
            }
            case "remove_shared_waypoint" -> removeWhere("sharedWaypoints", wp ->
                    wp.get("name").equals(m.get("name")) && wp.get("sender").equals(m.get("owner")));
            case "add_factory" -> {
                JsonObject factory = new JsonObject();
                for (String field : List.of("name", "x", "y", "z", "times", "country")) factory.add(field, m.get(field));
                factory.add("type", m.get("factoryType"));
                state.getAsJsonArray("factories").add(factory);
            }
            case "remove_factory" -> removeWhere("factories", f -> f.get("name").equals(m.get("name")));
            case "update_relationship" -> state.getAsJsonObject("relationships").add(m.get("nation").getAsString(), m.get("status"));
            case "color_override" -> state.getAsJsonObject("colorOverrides").add(m.get("nation").getAsString(), m.get("hex"));
            case "add_whitelist" -> {
                if (!state.has("whitelist")) state.add("whitelist", new JsonArray());
                state.getAsJsonArray("whitelist").add(m.get("targetUser"));
            }
            case "remove_whitelist" -> {
                if (state.has("whitelist")) state.getAsJsonArray("whitelist").remove(m.get("targetUser"));
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private void removeWhere(String list, Predicate<JsonObject> match) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : state.getAsJsonArray(list)) if (!match.test(e.getAsJsonObject())) kept.add(e);
        state.add(list, kept);
    }

    /** A copy of the state as it stands. */
    public synchronized JsonObject state() {
        return state.deepCopy();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("[ping server] " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("[ping server] listening on ws://127.0.0.1:" + getPort());
    }
}
