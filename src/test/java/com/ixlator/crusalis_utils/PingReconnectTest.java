package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.ping.SharedState;

import host.Game;
import host.PingServer;
import org.junit.jupiter.api.Test;

/** With the ping server down at start, the link retries about 100 ticks later. */
class PingReconnectTest {
    @Test
    void linkComesUpWithinAboutHundredTicksOfTheServerStarting() throws Exception {
        int port = TestWorld.freePort();
        System.setProperty("crusalis_utils.ping_server", "ws://127.0.0.1:" + port);
        TestWorld.start("alpha");
        Thread.sleep(2000); // the first attempt fails, and a retry is counted down
        Game.tick();

        PingServer server = new PingServer(port, TestWorld.DATA.resolve("state.json"), null);
        server.start();
        int ticks = TestWorld.tickUntil(() -> !SharedState.FACTORIES.isEmpty(), 200);
        assertTrue(ticks >= 90 && ticks <= 130, "link came up after " + ticks + " ticks");
        server.stop();
    }
}
