/*
 * Runs the shared-waypoint flow as a listed non-admin against a ping server seeded with one
 * waypoint from bravo. A local minimap waypoint is shared through the O-key menu, shared waypoints
 * are copied into the minimap, and the player's own shared entry is deleted. Each step waits for
 * the server's reply to reach SharedState.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.ping.FlagTracker;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.util.List;

import host.Game;
import host.PingServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Sharing a minimap waypoint, and adding or removing a shared one, as a non-admin. */
class SharedWaypointsTest {
    @Test
    void shareAddAndRemoveOwnSharedWaypoint() throws Exception {
        PingServer server = TestWorld.pingServer("{\"sharedWaypoints\": [{\"name\": \"Old Bridge\", \"x\": 100, \"y\": 70, \"z\": -40, \"sender\": \"bravo\"}]}");
        class_746 player = TestWorld.start("tester"); // listed, but no admin
        // The seeded waypoint arriving marks the initial sync.
        TestWorld.tickUntil(() -> SharedState.SHARED_WAYPOINTS.size() == 1, 200);

        FlagTracker.createWaypointPublic(5, 60, 7, "Camp");
        KeyBindingHelper.press(GLFW.GLFW_KEY_O);
        Game.tick();
        Game.button("Share WPs").press();
        // Share WPs opens the sharing screen, and its Share button sends the local Camp waypoint,
        // which comes back as the second entry with this player as sender.
        Game.button("Share").press();
        TestWorld.tickUntil(() -> SharedState.SHARED_WAYPOINTS.size() == 2, 200);
        SharedState.SharedWaypoint camp = SharedState.SHARED_WAYPOINTS.get(1);
        assertEquals(List.of("Camp", "tester", 5, 60, 7), List.of(camp.name, camp.sender, camp.x, camp.y, camp.z));
        assertTrue(player.received.contains("chat: §a[!] Shared waypoint: Camp"));

        Game.button("Shared WPs").press();
        Game.button("Add").press();
        // Added shared waypoints are named with their sender in brackets, and Camp is not added a
        // second time.
        assertEquals(List.of("Camp", "Old Bridge (bravo)"), TestWorld.waypoints());
        List<Object> removeButtons = class_310.method_1551().field_1755.children.stream()
                .filter(c -> c instanceof class_4185 b && Game.plain(b.getMessage().getString()).equals("X")).toList();
        assertEquals(1, removeButtons.size()); // only on the waypoint this player shared
        ((class_4185) removeButtons.get(0)).press();
        TestWorld.tickUntil(() -> SharedState.SHARED_WAYPOINTS.size() == 1, 200);
        // After the removal, the server's saved state holds only bravo's entry.
        assertEquals("Old Bridge", server.state().getAsJsonArray("sharedWaypoints").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, server.state().getAsJsonArray("sharedWaypoints").size());
        server.stop();
    }
}
