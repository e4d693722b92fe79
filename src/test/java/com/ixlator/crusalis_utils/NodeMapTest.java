/*
 * Opens the node map with J after the map data is fetched and a war message is posted. It renders
 * with the cursor at the screen centre, where the player stands in Paris, and checks the town,
 * border, capture, core and flag fills and the texts for the node under the cursor. A scroll step
 * then zooms in and the two toggles hide the capture lines and the attack flag, each saved at
 * once. Refresh Map posts a chat notice, and Back closes the screen.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlator.crusalis_utils.client.map.NodeMapScreen;
import com.ixlator.crusalis_utils.client.map2.TownMapData;

import java.nio.file.Files;
import java.util.List;

import host.Game;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_746;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The node map draws the towns, borders, paths, cores, flags and names; zoom and buttons. */
class NodeMapTest {
    private static boolean hasFill(class_332 drawn, int color) {
        return drawn.fills.stream().anyMatch(f -> f.color() == color);
    }

    private static List<String> texts(class_332 drawn) {
        return drawn.texts.stream().map(t -> Game.plain(t.text())).toList();
    }

    /**
     * Read again after each toggle, which shows the toggles are written to disk without a separate
     * save.
     */
    private static JsonObject savedConfig() throws Exception {
        return JsonParser.parseString(Files.readString(TestWorld.gameDir.resolve("config/crusalis_utils.json"))).getAsJsonObject();
    }

    @Test
    void drawsTheMapZoomsAndItsButtonsWork() throws Exception {
        TestWorld.mapServer();
        class_746 player = TestWorld.start("alpha");
        TownMapData.forceFetchMapData();
        TestWorld.tickUntil(() -> !TownMapData.getCityMarkers().isEmpty(), 200);
        Game.message("[War] Bob is attacking France at (10, 64, -5)");

        KeyBindingHelper.press(GLFW.GLFW_KEY_J);
        Game.tick();
        NodeMapScreen screen = (NodeMapScreen) class_310.method_1551().field_1755;
        // (427, 240) is the centre of the 854 by 480 screen, where the map is centred on the
        // player at 0, 0.
        class_332 map = Game.frame(427, 240).screen(); // the cursor on the player, in Paris
        // The fill is 40 by 24 pixels, which at half a pixel a block covers 80 by 48 blocks.
        assertTrue(map.fills.contains(new class_332.Fill(427, 240, 467, 264, 0x7700FF00)), "Paris, half a pixel a block");
        assertTrue(hasFill(map, 0xFF000000), "borders");
        assertTrue(hasFill(map, 0xFFFFFF00), "capture lines");
        assertTrue(hasFill(map, 0xFFFF0033), "town capture lines");
        assertTrue(hasFill(map, 0xFFFF69B4) && hasFill(map, 0xFFFF0000), "core markers");
        assertTrue(hasFill(map, 0xFFFF3333), "the flag");
        List<String> texts = texts(map);
        assertTrue(texts.containsAll(List.of("Paris", "Lyon", "Berlin", "X: 0  Z: 0", "Chunks Under Attack:", "France (X: 10, Z: -5)")));
        // These lines describe the node under the cursor.
        assertTrue(texts.containsAll(List.of("City: Paris", "Nation: France", "Node Name: Seine Valley", "Resource: Wheat", "Node ID: 1")));

        // One scroll step scales by 1.15, so the 40 by 24 fill becomes 46 by 28 (24 × 1.15 = 27.6,
        // rounded).
        screen.method_25401(427, 240, 0, 1);
        assertTrue(Game.frame(427, 240).screen().fills.contains(new class_332.Fill(427, 240, 473, 268, 0x7700FF00)), "zoomed in 1.15 times");

        Game.button("Toggle Cap Lines").press();
        Game.button("Toggle Attacks").press();
        assertFalse(savedConfig().get("showNodeMapCapLines").getAsBoolean());
        assertFalse(savedConfig().get("showActiveFlagsOnMap").getAsBoolean());
        class_332 toggled = Game.frame(427, 240).screen();
        // With both toggled off, neither the yellow capture lines nor the flag's fill is drawn.
        assertFalse(hasFill(toggled, 0xFFFFFF00) || hasFill(toggled, 0xFFFF3333));
        assertFalse(texts(toggled).contains("Chunks Under Attack:"));

        Game.button("Refresh Map").press();
        // The notice must be the last chat line the player received.
        assertEquals("chat: §e[Crusalis Utils] Refreshing map data from server...", player.received.get(player.received.size() - 1));
        Game.button("Back").press();
        assertNull(class_310.method_1551().field_1755);
    }
}
