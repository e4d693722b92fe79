package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.Crusalis_utilsClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import host.Game;
import host.MapServer;
import host.PingServer;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_746;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;

/** The test's side of the host: a fresh game folder, the server stand-ins on free loopback ports. */
final class TestWorld {
    static final Path DATA = Path.of(System.getProperty("stubs.data"));
    static Path gameDir;

    private TestWorld() {
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the ping stand-in on a free port with this state file, and points the mod at it. */
    static PingServer pingServer(Path stateFile) throws Exception {
        PingServer server = new PingServer(freePort(), stateFile, null);
        server.start();
        System.setProperty("crusalis_utils.ping_server", "ws://127.0.0.1:" + server.getPort());
        return server;
    }

    /** The same, with a state file holding this JSON. */
    static PingServer pingServer(String stateJson) throws Exception {
        Path stateFile = Files.createTempFile("state", ".json");
        Files.writeString(stateFile, stateJson);
        return pingServer(stateFile);
    }

    /** Starts the map stand-in with the sample world, and points the mod at it. */
    static HttpServer mapServer() throws IOException {
        HttpServer server = MapServer.start(0, DATA);
        System.setProperty("crusalis_utils.map_server", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    /** Loads the mod in a fresh game folder and joins a world as this player at the origin. */
    static class_746 start(String player) throws Exception {
        gameDir = Files.createTempDirectory("game");
        System.setProperty("fabric.gameDir", gameDir.toString());
        Game.loadMod();
        return Game.join(player, 0, 64, 0, 1.0);
    }

    /** Whether the mod lets a player of this name in, asked with the session renamed. */
    static boolean authorized(String name) {
        class_310 client = class_310.method_1551();
        class_320 own = client.session;
        client.session = new class_320(name);
        boolean result = Crusalis_utilsClient.isAuthorized();
        client.session = own;
        return result;
    }

    /** The names of the minimap's waypoints. */
    static List<String> waypoints() {
        MinimapSession session = (MinimapSession) BuiltInHudModules.MINIMAP.getCurrentSession();
        return session.getWorldManager().getCurrentWorld().getCurrentWaypointSet().getWaypoints().stream().map(Waypoint::getName).toList();
    }

    /** Runs client ticks, 20 ms apart, until the condition holds; fails after this many. */
    static int tickUntil(BooleanSupplier condition, int maxTicks) throws InterruptedException {
        for (int ticks = 0; ticks <= maxTicks; ticks++) {
            if (condition.getAsBoolean()) return ticks;
            Game.tick();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean(), "not within " + maxTicks + " ticks");
        return maxTicks;
    }
}
