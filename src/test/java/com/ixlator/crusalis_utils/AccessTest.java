/*
 * Checks the access rules in order: a player off the built-in whitelist gets no flag tracking, no
 * screen from J and an empty HUD. A sync from the ping server then replaces that list. Finally
 * zulu, who is on the synced list, still gets no ping from H, while alpha does.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.Crusalis_utilsClient;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;


import host.Game;
import host.PingServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The whitelist gates the HUD, keys and chat; only admins ping; a sync replaces the list. */
class AccessTest {
    @Test
    void whitelistAndAdminListGateTheMod() throws Exception {
        PingServer server = TestWorld.pingServer("{\"whitelist\": [\"alpha\", \"zulu\"]}");
        TestWorld.start("Tester");
        assertTrue(Crusalis_utilsClient.isAuthorized()); // on the built-in list, written with capitals

        class_310 client = class_310.method_1551();
        // Joining under a name off every list revokes access, so the war message adds no flag and
        // J opens no screen.
        Game.join("mallory", 0, 64, 0, 1.0);
        Game.message("[War] Bob is attacking France at (10, 64, -5)");
        assertTrue(FlagTracker.ACTIVE_FLAGS.isEmpty());
        KeyBindingHelper.press(GLFW.GLFW_KEY_J);
        Game.tick();
        assertNull(client.field_1755);
        Game.Frame frame = Game.frame(0, 0);
        assertTrue(frame.hud().fills.isEmpty() && frame.hud().texts.isEmpty());

        // Polls for up to 200 ticks until the server's list arrives, since only that list holds
        // zulu.
        TestWorld.tickUntil(() -> TestWorld.authorized("zulu"), 200);
        assertFalse(TestWorld.authorized("bravo")); // the server's list replaced the built-in one

        Game.join("zulu", 0, 64, 0, 1.0).lookingAt = new class_2338(5, 64, 5);
        KeyBindingHelper.press(GLFW.GLFW_KEY_H);
        // Gives any ping 25 ticks and about half a second of wall time to come back, so the null
        // check below is not just racing the network.
        for (int i = 0; i < 25; i++) {
            Game.tick();
            Thread.sleep(20);
        }
        assertNull(FlagTracker.getLatestPing());
        Game.join("alpha", 0, 64, 0, 1.0).lookingAt = new class_2338(5, 64, 5);
        KeyBindingHelper.press(GLFW.GLFW_KEY_H);
        // The same press from alpha must bring a ping back within 100 ticks.
        TestWorld.tickUntil(() -> FlagTracker.getLatestPing() != null, 100);
        server.stop();
    }
}
