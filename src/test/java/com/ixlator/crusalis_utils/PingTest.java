/*
 * Sends pings both ways through one ping server. The joined player alpha sends with the H key or
 * from the map, and a second raw WebSocket client plays bravo, sending pings and recording what
 * every other player receives. The server, the player and that client are set up once for the
 * class. Each test begins with no flags, no ping and empty message lists. Checks cover the minimap
 * marker, the HUD line, toggling a repeat off, tick-based expiry, duration conversion and the
 * clearing paths.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;
import com.ixlator.crusalis_utils.client.ping.PingClient;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Game;
import host.PingServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2338;
import net.minecraft.class_332;
import net.minecraft.class_746;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;

/** Pings sent, received and from the map, and clearing them, through the ping stand-in. */
class PingTest {
    static PingServer server;
    static class_746 player;
    /** A second client of the ping server: what every other player receives. */
    static final List<JsonObject> otherReceived = new CopyOnWriteArrayList<>();
    static WebSocketClient other;

    @BeforeAll
    static void start() throws Exception {
        server = TestWorld.pingServer(TestWorld.DATA.resolve("state.json"));
        player = TestWorld.start("alpha");
        TestWorld.tickUntil(() -> !SharedState.FACTORIES.isEmpty(), 200);
        other = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getPort())) {
            @Override public void onOpen(ServerHandshake handshake) { }
            // The WebSocket library calls this on its own thread, so the list it fills is
            // copy-on-write while the test thread reads it.
            @Override public void onMessage(String message) { otherReceived.add(JsonParser.parseString(message).getAsJsonObject()); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { }
        };
        // Blocks until the handshake finishes, so no test can send before this client is
        // connected.
        assertTrue(other.connectBlocking());
    }

    @AfterAll
    static void stop() throws Exception {
        other.closeBlocking();
        server.stop();
    }

    @BeforeEach
    void clear() {
        FlagTracker.clearAllFlags();
        otherReceived.clear();
        // player.received builds up across tests, so assertions that index into it rely on this
        // reset.
        player.received.clear();
    }

    /**
     * Sends a ping as bravo straight to the server, then ticks until the mod reacts. The reaction
     * is either a change of the latest ping object, which covers both a new ping and a removal to
     * null, or a new message to the player, as with the removal notice.
     */
    private static void pingFromOther(String json) throws InterruptedException {
        other.send("{\"type\": \"ping\", \"sender\": \"bravo\", \"key\": \"\", " + json + "}");
        int before = player.received.size();
        Object previous = FlagTracker.getLatestPing();
        TestWorld.tickUntil(() -> FlagTracker.getLatestPing() != previous || player.received.size() > before, 200);
    }

    /**
     * Returns the first minimap waypoint whose name ends in "'s Ping", or null when none is shown.
     */
    private static Waypoint pingWaypoint() {
        MinimapSession session = (MinimapSession) BuiltInHudModules.MINIMAP.getCurrentSession();
        return session.getWorldManager().getCurrentWorld().getCurrentWaypointSet().getWaypoints().stream()
                .filter(w -> w.getName().endsWith("'s Ping")).findFirst().orElse(null);
    }

    private static void ticks(int n) {
        for (int i = 0; i < n; i++) Game.tick();
    }

    @Test
    void adminPingsTheBlockLookedAtOrIsToldToLookAtOne() throws Exception {
        // With no block targeted, the key press only yields the action-bar warning and relays
        // nothing.
        player.lookingAt = null;
        KeyBindingHelper.press(GLFW.GLFW_KEY_H);
        Game.tick();
        assertEquals(List.of("actionbar: §c[!] You must be looking at a block to ping!"), player.received);

        player.lookingAt = new class_2338(5, 70, -6);
        KeyBindingHelper.press(GLFW.GLFW_KEY_H);
        TestWorld.tickUntil(() -> FlagTracker.getLatestPing() != null, 200);
        assertEquals("alpha", FlagTracker.getLatestPing().sender);
        assertEquals(List.of(5.0, 70.0, -6.0), List.of(FlagTracker.getLatestPing().x, FlagTracker.getLatestPing().y, FlagTracker.getLatestPing().z));
        // The relayed JSON carries integer coordinates and no duration field.
        assertEquals("{\"type\":\"ping\",\"sender\":\"alpha\",\"x\":5,\"y\":70,\"z\":-6}", otherReceived.get(0).toString());
    }

    @Test
    void receivedPingShowsMarkerAndHudTogglesOffAndExpires() throws Exception {
        pingFromOther("\"x\": 30, \"y\": 64, \"z\": 40");
        assertEquals(List.of(30, 64, 40), List.of(pingWaypoint().getX(), pingWaypoint().getY(), pingWaypoint().getZ()));
        assertEquals("bravo's Ping", pingWaypoint().getName());
        // The player stands at (0, 64, 0), so the ping at (30, 64, 40) is sqrt(30² + 40²) = 50
        // blocks away, the distance shown in brackets.
        String line = Game.plain(Game.frame(0, 0).hud().texts.get(1).text());
        assertEquals("⬉ bravo's Ping [ 50m ]", line);
        Config config = ConfigManager.getConfig();
        // At doubled scale in the top right, the last fill is the HUD box, and its right edge
        // times the scale must stay within the 854-pixel window.
        config.pingHudScale = 2.0f;
        config.pingHudPosition = "TOP_RIGHT";
        List<class_332.Fill> fills = Game.frame(0, 0).hud().fills;
        assertTrue(fills.get(fills.size() - 1).x2() * 2 <= 854, "the doubled box stays on the screen");
        // The config object is shared by later checks, so scale 1 and TOP_MIDDLE are put back.
        config.pingHudScale = 1.0f;
        config.pingHudPosition = "TOP_MIDDLE";

        // A repeat ping at the same position removes the current one, and 30.0 counts as the same
        // x as 30.
        pingFromOther("\"x\": 30.0, \"y\": 64, \"z\": 40");
        assertNull(FlagTracker.getLatestPing());
        assertNull(pingWaypoint());
        assertEquals("actionbar: §7[!] Ping Removed", player.received.get(player.received.size() - 1));

        // A ping with no duration lives 1200 ticks, which is 60 s at 20 ticks a second. It is
        // still present after 1199 ticks and gone, with its waypoint, after the 1200th.
        pingFromOther("\"x\": 30, \"y\": 64, \"z\": 40");
        ticks(1199);
        assertTrue(FlagTracker.getLatestPing() != null);
        ticks(1);
        assertNull(FlagTracker.getLatestPing());
        assertNull(pingWaypoint());
    }

    @Test
    void durationFallsBackToSixtySecondsAndTheWaypointBlinksForSixtyTicks() throws Exception {
        // A duration of 0 falls back to the 60 s default of 1200 ticks, while 10 s gives 10 × 20 =
        // 200.
        pingFromOther("\"x\": 1, \"y\": 64, \"z\": 1, \"duration\": 0");
        assertEquals(1200, FlagTracker.getLatestPing().ticksRemaining);

        pingFromOther("\"x\": 2, \"y\": 64, \"z\": 2, \"duration\": 10");
        assertEquals(200, FlagTracker.getLatestPing().ticksRemaining);
        List<Integer> colours = new ArrayList<>();
        colours.add(pingWaypoint().color);
        // Samples the colour every 10 ticks from 0 to 80. It alternates between 11 and 5 for the
        // first 60 ticks, then stays at 5.
        for (int i = 0; i < 8; i++) {
            ticks(10);
            colours.add(pingWaypoint().color);
        }
        assertEquals(List.of(11, 5, 11, 5, 11, 5, 5, 5, 5), colours);
    }

    @Test
    void mapPingReachesEveryClientWithItsDuration() throws Exception {
        // Map pings take seconds, so 300 becomes 300 × 20 = 6000 ticks locally. The relayed
        // message keeps 300 and the fractional coordinates.
        PingClient.sendMapPing(12.5, -7.5, 300);
        TestWorld.tickUntil(() -> FlagTracker.getLatestPing() != null, 200);
        assertEquals(6000, FlagTracker.getLatestPing().ticksRemaining);
        assertEquals(12.5, FlagTracker.getLatestPing().x);
        TestWorld.tickUntil(() -> !otherReceived.isEmpty(), 50);
        assertEquals(300, otherReceived.get(0).get("duration").getAsInt());
        assertEquals(-7.5, otherReceived.get(0).get("z").getAsDouble());
    }

    @Test
    void leavingTheServerOrClearAllDropsFlagsPingAndTheirWaypoints() throws Exception {
        FlagTracker.createWaypointPublic(1, 2, 3, "Home");
        // Runs the same scenario twice: once clearing by disconnecting, and once through the O-key
        // menu's Config screen and its Clear All button.
        for (Runnable clear : List.<Runnable>of(Game::disconnect, () -> {
            KeyBindingHelper.press(GLFW.GLFW_KEY_O);
            Game.tick();
            Game.button("Config").press();
            Game.button("Clear All").press();
        })) {
            Game.message("[War] Bob is attacking France at (10, 64, -5)");
            pingFromOther("\"x\": 30, \"y\": 64, \"z\": 40");
            assertEquals(3, TestWorld.waypoints().size());
            clear.run();
            assertTrue(FlagTracker.ACTIVE_FLAGS.isEmpty());
            assertNull(FlagTracker.getLatestPing());
            // Only Home, which belongs to neither a flag nor the ping, survives each round.
            assertEquals(List.of("Home"), TestWorld.waypoints());
        }
    }
}
