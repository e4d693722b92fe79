/*
 * Keeps one WebSocket link to a ping server, sends JSON commands over it and applies the server's
 * replies to local shared state. Each static send method builds a JSON object with a type, the
 * sender name and an auth key. It returns without sending when the socket or field_1724 is null.
 * The listener callbacks run the link: onOpen stores the socket and asks for a sync, and onText
 * joins fragments and passes parsed messages to method_1551().execute. onError and onClose drop
 * the socket and start a countdown that tick() turns into a fresh connect().
 */
package com.ixlator.crusalis_utils.client.ping;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlator.crusalis_utils.client.Crusalis_utilsClient;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.map2.TownMapData;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;

import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3965;

public class PingClient implements WebSocket.Listener {

    /**
     * Set only in onOpen and cleared in onError and onClose; every sender checks it for null, so a
     * message sent while disconnected is dropped without notice.
     */
    private static WebSocket socket;
    /**
     * Read once at class load from the crusalis_utils.ping_server system property, falling back to
     * the built-in default when that property is unset.
     */
    private static final String SERVER_URL = System.getProperty("crusalis_utils.ping_server", "wss://ping.example");
    /**
     * Together with reconnectDelay this forms the retry countdown; reconnectDelay only matters
     * while this flag is true.
     */
    private static boolean reconnecting = false;
    private static int reconnectDelay = 0;
    /**
     * Shared by every listener instance; it holds text fragments until a fragment with last set
     * arrives.
     */
    private static final StringBuilder messageBuffer = new StringBuilder();

    public static void connect() {
        System.out.println("[Crusalis Utils] Attempting WebSocket connection...");
        try {
            // buildAsync returns at once, so a failed handshake reaches the exceptionally handler
            // on another thread; the catch below only sees errors thrown while starting the
            // attempt, such as a malformed URI from URI.create.
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(SERVER_URL), new PingClient())
                    .exceptionally(error -> {
                        System.err.println("[Crusalis Utils] Connection failed: " + error.getMessage());
                        scheduleReconnect();
                        return null;
                    });
        } catch (Exception e) {
            System.err.println("[Crusalis Utils] Connection error: " + e.getMessage());
            scheduleReconnect();
        }
    }

    private static void scheduleReconnect() {
        // The guard keeps a running countdown from being reset, so when onError and onClose both
        // fire for one failure, the second call changes nothing.
        if (!reconnecting) {
            reconnecting = true;
            reconnectDelay = 100; // ticks before the next attempt
        }
    }

    public static void tick() {
        if (reconnecting) {
            // Each call counts one step; with the delay of 100 set in scheduleReconnect, the 100th
            // call brings it to 0 and starts connect().
            reconnectDelay--;
            if (reconnectDelay <= 0) {
                // Cleared before connect() so a new failure can schedule a fresh countdown instead
                // of being ignored by the guard in scheduleReconnect.
                reconnecting = false;
                connect();
            }
        }
    }

    public static void shareWaypoint(String name, int x, int y, int z) {
        class_310 client = class_310.method_1551();
        // The sender name comes from field_1724, so both it and an open socket are required;
        // otherwise nothing is sent and no notice is shown.
        if (client.field_1724 == null || socket == null) return;

        String sender = client.field_1724.method_5477().getString();
        String authKey = ConfigManager.getConfig().authKey;

        JsonObject json = new JsonObject();
        json.addProperty("type", "share_waypoint");
        json.addProperty("sender", sender);
        json.addProperty("name", name);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        // A null auth key is sent as an empty string.
        json.addProperty("key", authKey != null ? authKey : "");

        socket.sendText(json.toString(), true);

        // Show a local notification to confirm it was sent
        client.field_1724.method_7353(class_2561.method_43470("§a[!] Shared waypoint: " + name), false);
    }

    public static void sendPing() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || socket == null) return;

        // 300.0 is the first argument to method_5745; only a result whose method_17783 equals
        // class_240.field_1332 passes, and only then is the cast to class_3965 below made.
        class_239 hit = client.field_1724.method_5745(300.0D, 0.0F, false);
        if (hit.method_17783() != class_239.class_240.field_1332) {
            client.field_1724.method_7353(class_2561.method_43470("§c[!] You must be looking at a block to ping!"), true);
            return;
        }

        // Coordinates come from the class_2338 given by method_17777, so they are integers, unlike
        // sendMapPing, which sends doubles.
        class_2338 pos = ((class_3965) hit).method_17777();
        String sender = client.field_1724.method_5477().getString();
        String authKey = ConfigManager.getConfig().authKey;

        JsonObject json = new JsonObject();
        json.addProperty("type", "ping");
        json.addProperty("sender", sender);
        json.addProperty("x", pos.method_10263());
        json.addProperty("y", pos.method_10264());
        json.addProperty("z", pos.method_10260());
        json.addProperty("key", authKey != null ? authKey : "");

        socket.sendText(json.toString(), true);
    }

    public static void sendColorOverride(String nationName, String hexColor) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || socket == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "color_override");
        json.addProperty("sender", mc.field_1724.method_5477().getString());
        json.addProperty("nation", nationName);
        json.addProperty("hex", hexColor);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        // The override is then applied locally; a later sync_data that carries colorOverrides
        // clears and rebuilds every override from the server's copy.
        socket.sendText(json.toString(), true);

        // Also apply the override locally
        TownMapData.setColorOverride(nationName, hexColor);
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        socket = webSocket;
        reconnecting = false;
        System.out.println("[Crusalis Utils] Connected to Ping Server!");

        // Request a sync of the shared server data
        class_310 client = class_310.method_1551();
        // This request takes its name from method_1548().method_1676() rather than field_1724, so
        // it does not need field_1724; "Unknown" is sent when that name is null or empty.
        String sender = "Unknown";

        if (client.method_1548() != null && client.method_1548().method_1676() != null && !client.method_1548().method_1676().isEmpty()) {
            sender = client.method_1548().method_1676();
        }

        JsonObject json = new JsonObject();
        json.addProperty("type", "sync");
        json.addProperty("sender", sender);
        json.addProperty("key", ConfigManager.getConfig().authKey != null ? ConfigManager.getConfig().authKey : "");
        // Sent on the webSocket argument because this runs as the connection opens; the sync_data
        // branch of onText applies what comes back.
        webSocket.sendText(json.toString(), true);

        WebSocket.Listener.super.onOpen(webSocket);
    }

    public static void removeSharedWaypoint(String name, String ownerName) {
        if (socket == null || class_310.method_1551().field_1724 == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "remove_shared_waypoint");
        json.addProperty("sender", class_310.method_1551().field_1724.method_5477().getString());
        json.addProperty("name", name);
        // owner names whose waypoint to remove, apart from sender; the local SHARED_WAYPOINTS list
        // is not changed here and only changes on a later sync_data.
        json.addProperty("owner", ownerName);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        socket.sendText(json.toString(), true);
    }

    public static void addFactory(String name, String nationName, String type, String times, int x, int y, int z) {
        if (socket == null || class_310.method_1551().field_1724 == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "add_factory");
        json.addProperty("sender", class_310.method_1551().field_1724.method_5477().getString());
        json.addProperty("name", name);
        // nationName goes out as country and type as factoryType, while times travels as a string.
        json.addProperty("country", nationName);
        json.addProperty("factoryType", type);
        json.addProperty("times", times);
        json.addProperty("x", x);
        json.addProperty("y", y);
        json.addProperty("z", z);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        socket.sendText(json.toString(), true);
    }

    public static void removeFactory(String factoryName) {
        if (socket == null || class_310.method_1551().field_1724 == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "remove_factory");
        json.addProperty("sender", class_310.method_1551().field_1724.method_5477().getString());
        // The factory is identified by its name alone.
        json.addProperty("name", factoryName);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        socket.sendText(json.toString(), true);
    }

    public static void sendRelationshipUpdate(String nationName, String relation) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || socket == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "update_relationship");
        json.addProperty("sender", mc.field_1724.method_5477().getString());
        json.addProperty("nation", nationName);
        json.addProperty("status", relation);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        // The local put that follows lasts only until a sync_data with a relationships object,
        // which clears the map and refills it.
        socket.sendText(json.toString(), true);

        // Optimistic local update
        SharedState.RELATIONSHIPS.put(nationName, relation);
    }

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        try {
            // Fragments of one message arrive in order; they are appended until last is true, and
            // then the whole text is parsed once.
            messageBuffer.append(data);

            // The default result requests the next fragment, so a partial frame is not parsed and
            // does not stall the stream.
            if (!last) return WebSocket.Listener.super.onText(webSocket, data, last);

            String fullMessage = messageBuffer.toString();
            // Reset before parsing, so a malformed message leaves nothing behind in the buffer for
            // the next one.
            messageBuffer.setLength(0);

            JsonObject json = JsonParser.parseString(fullMessage).getAsJsonObject();
            // A message with no type is handled as a ping.
            String type = json.has("type") ? json.get("type").getAsString() : "ping";

            // Handle the message on the client thread
            class_310.method_1551().execute(() -> {

                if (type.equals("ping")) {
                    // Coordinates are read as strings, so integer pings and the double values from
                    // sendMapPing reach FlagTracker.registerPing as text unchanged.
                    String sender = json.get("sender").getAsString();
                    String x = json.get("x").getAsString();
                    String y = json.get("y").getAsString();
                    String z = json.get("z").getAsString();

                    // A duration in the message, such as sendMapPing includes, overrides the
                    // configured pingDurationSeconds.
                    int durationSeconds = json.has("duration") ? json.get("duration").getAsInt() : ConfigManager.getConfig().pingDurationSeconds;

                    FlagTracker.registerPing(sender, x, y, z, durationSeconds);
                }
                else if (type.equals("sync_data")) {
                    // Update whitelist
                    if (json.has("whitelist") && json.get("whitelist").isJsonArray()) {
                        // Each sync_data section is applied only when its key is present, so a
                        // partial sync leaves the other collections as they were; whitelist,
                        // colorOverrides and relationships must also be of the expected JSON kind.
                        List<String> newWhitelist = new ArrayList<>();
                        json.getAsJsonArray("whitelist").forEach(element -> newWhitelist.add(element.getAsString()));
                        Crusalis_utilsClient.updateServerWhitelist(newWhitelist);
                    }

                    if (json.has("colorOverrides") && json.get("colorOverrides").isJsonObject()) {
                        JsonObject overrides = json.getAsJsonObject("colorOverrides");
                        // Clearing first makes the server's map the full set, which drops
                        // overrides set locally by sendColorOverride that the server does not
                        // list.
                        TownMapData.clearColorOverrides();
                        for (String key : overrides.keySet()) {
                            String hex = overrides.get(key).getAsString();
                            TownMapData.setColorOverride(key, hex);
                        }
                    }

                    if (json.has("sharedWaypoints")) {
                        // Replaced wholesale: the list is cleared, then rebuilt from each
                        // element's name, x, y, z and sender.
                        SharedState.SHARED_WAYPOINTS.clear();
                        json.getAsJsonArray("sharedWaypoints").forEach(e -> {
                            JsonObject o = e.getAsJsonObject();
                            SharedState.SHARED_WAYPOINTS.add(new SharedState.SharedWaypoint(
                                    o.get("name").getAsString(), o.get("x").getAsInt(),
                                    o.get("y").getAsInt(), o.get("z").getAsInt(), o.get("sender").getAsString()
                            ));
                        });
                    }
                    if (json.has("factories")) {
                        SharedState.FACTORIES.clear();
                        json.getAsJsonArray("factories").forEach(e -> {
                            JsonObject o = e.getAsJsonObject();
                            // Arguments follow the Factory constructor order of name, coordinates,
                            // times, country and type, with type read from each element's type
                            // field.
                            SharedState.FACTORIES.add(new SharedState.Factory(
                                    o.get("name").getAsString(), o.get("x").getAsInt(),
                                    o.get("y").getAsInt(), o.get("z").getAsInt(),
                                    o.get("times").getAsString(), o.get("country").getAsString(),
                                    o.get("type").getAsString()
                            ));
                        });
                    }
                    if (json.has("relationships") && json.get("relationships").isJsonObject()) {
                        JsonObject rels = json.getAsJsonObject("relationships");
                        SharedState.RELATIONSHIPS.clear();
                        for (var key : rels.keySet()) {
                            SharedState.RELATIONSHIPS.put(key, rels.get(key).getAsString());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // This try covers buffering, parsing and scheduling; the handler body runs later
            // through execute and lies outside it.
            System.err.println("Failed to parse incoming WS data: " + e.getMessage());
        }
        // Reached after the final fragment and after a parse error, so the next message is still
        // requested in both cases.
        return WebSocket.Listener.super.onText(webSocket, data, last);
    }

    public static void addWhitelistedUser(String username) {
        if (socket == null || class_310.method_1551().field_1724 == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "add_whitelist");
        json.addProperty("sender", class_310.method_1551().field_1724.method_5477().getString());
        // targetUser is the account to add, and sender is the acting player.
        json.addProperty("targetUser", username);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        socket.sendText(json.toString(), true);
    }

    public static void removeWhitelistedUser(String username) {
        if (socket == null || class_310.method_1551().field_1724 == null) return;

        JsonObject json = new JsonObject();
        json.addProperty("type", "remove_whitelist");
        json.addProperty("sender", class_310.method_1551().field_1724.method_5477().getString());
        // targetUser is the account to remove, and sender is the acting player.
        json.addProperty("targetUser", username);
        json.addProperty("key", ConfigManager.getConfig().authKey);

        socket.sendText(json.toString(), true);
    }

    /**
     * Uses the same ping type as sendPing but sends the caller's x and z as doubles plus an
     * explicit duration, which receivers use instead of their configured default.
     */
    public static void sendMapPing(double x, double z, int duration) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || socket == null) return;

        String sender = client.field_1724.method_5477().getString();
        String authKey = ConfigManager.getConfig().authKey;

        JsonObject json = new JsonObject();
        json.addProperty("type", "ping");
        json.addProperty("sender", sender);
        json.addProperty("x", x);
        json.addProperty("y", client.field_1724.method_23318()); // Use player's Y level
        json.addProperty("z", z);
        json.addProperty("duration", duration);
        json.addProperty("key", authKey != null ? authKey : "");

        socket.sendText(json.toString(), true);
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        System.err.println("[Crusalis Utils] WebSocket Error: " + error.getMessage());
        // Clearing the socket makes every sender return early until onOpen stores a new one.
        socket = null;
        scheduleReconnect();
        WebSocket.Listener.super.onError(webSocket, error);
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        System.out.println("[Crusalis Utils] WebSocket Closed. Reconnecting...");
        // Same cleanup as onError, after which the default onClose result is returned.
        socket = null;
        scheduleReconnect();
        return WebSocket.Listener.super.onClose(webSocket, statusCode, reason);
    }
}
