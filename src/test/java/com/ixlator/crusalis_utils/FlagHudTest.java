/*
 * Posts three war messages, of which only France and Germany are alert towns. It checks the HUD
 * header, the two listed flags and the box's background fill. It also checks the header position
 * for several hudPosition values on an 854-wide screen. A narrow screen shows that the box is
 * clamped to x 0 rather than drawn off the left edge, and HIDDEN draws nothing.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.config.ConfigManager;

import java.util.List;

import host.Game;
import net.minecraft.class_310;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** The flag HUD lists the alert towns' flags where the config puts it, kept on screen. */
class FlagHudTest {
    private static class_332.DrawnText header() {
        // The first drawn text is the "[Active Flags: N]" header, so its position stands for the
        // whole box.
        return Game.frame(0, 0).hud().texts.get(0);
    }

    @Test
    void listsAlertTownFlagsAtTheChosenPositionWithinTheScreen() throws Exception {
        TestWorld.start("alpha");
        Game.message("[War] Bob is attacking France at (10, 64, -5)");
        // Narnia is not an alert town, so the header count stays at two and only two flag lines
        // follow it.
        Game.message("[War] Bob is attacking Narnia at (100, 64, 100)");
        Game.message("[War] Bob is attacking Germany at (20, 64, 20)");

        class_332 hud = Game.frame(0, 0).hud();
        List<String> lines = hud.texts.stream().map(t -> Game.plain(t.text())).toList();
        assertEquals("[Active Flags: 2]", lines.get(0));
        assertEquals(3, lines.size());
        // Each flag line starts with the town, followed after " - " by further text.
        assertTrue(lines.get(1).startsWith("France - Brave Tiger ["));
        assertTrue(lines.get(2).startsWith("Germany - "));
        assertEquals(List.of(10, 218), List.of(hud.texts.get(0).x(), hud.texts.get(0).y())); // middle left
        assertEquals(0xBF000000, hud.fills.get(0).color());

        Config config = ConfigManager.getConfig();
        config.hudPosition = "TOP_RIGHT";
        assertEquals(List.of(642, 10), List.of(header().x(), header().y()));
        config.hudPosition = "BOTTOM_LEFT";
        assertEquals(List.of(10, 391), List.of(header().x(), header().y()));

        // At width 150 a right-anchored box would start left of zero, so it is clamped to 0.
        class_310.method_1551().method_22683().scaledWidth = 150; // narrower than the box
        config.hudPosition = "TOP_RIGHT";
        assertEquals(0, header().x());
        class_310.method_1551().method_22683().scaledWidth = 854;

        config.hudPosition = "HIDDEN";
        class_332 hidden = Game.frame(0, 0).hud();
        assertTrue(hidden.texts.isEmpty() && hidden.fills.isEmpty());
    }
}
