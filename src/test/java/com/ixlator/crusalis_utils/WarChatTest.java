/*
 * Feeds war chat lines to the client as alpha and checks FlagTracker's flags, their minimap
 * waypoints and the player's alerts. Attacks and liberations add a flag at a block and defeats
 * remove it. Captures mark a flag, or add one, at a chunk, and captured flags expire by the
 * configured minutes on a tick. Each test starts with no flags, no messages and a 10-minute
 * capture expiry.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.ping.Flag;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;

import java.util.List;

import host.Game;
import net.minecraft.class_746;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** War messages in chat become flags, waypoints and alerts; and the patterns' rules. */
class WarChatTest {
    static class_746 player;

    @BeforeAll
    static void start() throws Exception {
        player = TestWorld.start("alpha");
    }

    @BeforeEach
    void clear() {
        FlagTracker.clearAllFlags();
        ConfigManager.getConfig().capturedExpireMinutes = 10;
        player.received.clear();
    }

    /**
     * Asserts that exactly one flag exists and returns it.
     */
    private static Flag flag() {
        assertEquals(1, FlagTracker.ACTIVE_FLAGS.size());
        return FlagTracker.ACTIVE_FLAGS.get(0);
    }

    @Test
    void attackOnAnAlertTownTracksAFlagWithWaypointAlertAndSound() {
        Game.message("[War] Bob is attacking France at (10, 64, -5)");
        Flag flag = flag();
        assertEquals("Brave Tiger", flag.name);
        assertEquals("Bob", flag.attacker);
        assertEquals(List.of("Flag - Brave Tiger"), TestWorld.waypoints());
        assertEquals(List.of("chat: §c[!] §eFrance §7under attack (Brave Tiger) by §cBob!", "sound: field_14627"), player.received);

        // Narnia is still tracked but gets no waypoint and no alert, so the waypoint and message
        // counts do not grow.
        Game.message("[War] Bob is attacking Narnia at (100, 70, 100)");
        assertEquals(2, FlagTracker.ACTIVE_FLAGS.size());
        assertEquals(1, TestWorld.waypoints().size());
        assertEquals(2, player.received.size());
    }

    @Test
    void defeatDropsTheFlagAndEveryWaypointAtThatBlock() {
        Game.message("[War] Bob is attacking France at (10, 64, -5)");
        FlagTracker.createWaypointPublic(10, 64, -5, "Home");
        FlagTracker.createWaypointPublic(11, 64, -5, "Next door");
        // Home at the flag's block is dropped with the flag, while Next door, one block over,
        // stays.
        Game.message("[War] Attack at (10, 64, -5) defeated by Alice");
        assertTrue(FlagTracker.ACTIVE_FLAGS.isEmpty());
        assertEquals(List.of("Next door"), TestWorld.waypoints());
    }

    @Test
    void captureMarksTheFlagInThatChunkOrAddsOneAndExpires() {
        Game.message("[War] Bob is attacking France at (10, 64, -5)");
        // (10, -5) lies in chunk (0, -1), since 10 >> 4 = 0 and -5 >> 4 = -1, so the existing flag
        // is marked captured.
        Game.message("[War] Bob captured chunk (0, -1) from France");
        assertTrue(flag().isCaptured);
        assertEquals(List.of("France - Brave Tiger (Captured)"), TestWorld.waypoints());
        assertEquals("chat: §e[Crusalis Utils]§7 Chunk captured: Brave Tiger", player.received.get(player.received.size() - 1));
        Game.tick();
        assertEquals(1, FlagTracker.ACTIVE_FLAGS.size()); // Cap Expire 10 minutes

        FlagTracker.clearAllFlags();
        // With no flag in chunk (2, -1), one is added at its centre: 2 × 16 + 8 = 40 and -1 × 16 +
        // 8 = -8.
        Game.message("[War] Bob captured chunk (2, -1) from France");
        Flag captured = flag();
        assertTrue(captured.isCaptured);
        assertEquals(List.of(40, 64, -8), List.of(captured.x, captured.y, captured.z));
        assertEquals(List.of("France - " + captured.name + " (Captured)"), TestWorld.waypoints());

        // A value of 0 expires captured flags and their waypoints on the next tick.
        ConfigManager.getConfig().capturedExpireMinutes = 0; // "Immediate"
        Game.tick();
        assertTrue(FlagTracker.ACTIVE_FLAGS.isEmpty());
        assertTrue(TestWorld.waypoints().isEmpty());
    }

    @Test
    void warPatternsReadNegativesLiberationsCapturesWithoutTownAndOnlyTaggedLines() {
        // Lines without the [War] tag, or with another tag first, are ignored.
        Game.message("Bob is attacking France at (10, 64, -5)");
        Game.message("[Server] Bob is attacking France at (10, 64, -5)");
        assertTrue(FlagTracker.ACTIVE_FLAGS.isEmpty());

        // Formatting codes around the tag, a town name with a space and negative coordinates are
        // all read.
        Game.message("§c[War] §fBob is liberating New France at (-10, -3, -50)");
        Flag flag = flag();
        assertEquals("New France", flag.town);
        assertEquals(List.of(-10, -3, -50), List.of(flag.x, flag.y, flag.z));

        Game.message("[War] Attack at ( -10 , -3 , -50 ) defeated by Alice");
        assertTrue(FlagTracker.ACTIVE_FLAGS.isEmpty());

        // A liberated chunk with no town gives the town Unknown, and chunk (-1, -4) centres at
        // (-8, -56).
        Game.message("[War] Carl liberated chunk (-1, -4)");
        assertEquals("Unknown", flag().town);
        assertEquals(List.of(-8, -56), List.of(flag().x, flag().z));
    }

    @Test
    void flagNamesAreStableForAPositionAndRepeatsAreIgnored() {
        Game.message("[War] Bob is attacking France at (10, 64, -5)");
        // A second attack at an active flag's block is ignored, so Bob stays the attacker.
        Game.message("[War] Carl is attacking Germany at (10, 64, -5)");
        assertEquals("Bob", flag().attacker);
        Game.message("[War] Attack at (10, 64, -5) defeated by Alice");
        Game.message("[War] Carl is attacking Germany at (10, 64, -5)");
        assertEquals("Brave Tiger", flag().name);
    }
}
