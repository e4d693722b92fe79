/*
 * Presses each Config tab control a set number of times and checks the label it ends on. It then
 * types an auth key and alert towns, saves, and reads the JSON file back to confirm each value was
 * written. The press counts follow the cycle lengths, so changing a cycle's options changes the
 * expected labels.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import host.Game;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The Config tab's toggles, cycles and fields, written by Save & Close; cycles wrap. */
class ConfigTabTest {
    /**
     * Presses the button the given number of times, then returns its current label with formatting
     * removed by Game.plain.
     */
    private static String click(String label, int times) {
        for (int i = 0; i < times; i++) Game.button(label).press();
        return Game.plain(Game.button(label).getMessage().getString());
    }

    @Test
    void togglesCyclesAndFieldsAreSaved() throws Exception {
        TestWorld.start("alpha");
        KeyBindingHelper.press(GLFW.GLFW_KEY_O);
        Game.tick();
        Game.button("Config").press();

        assertEquals("Alerts: OFF", click("Alerts", 1));
        assertEquals("Flag Noises: OFF", click("Flag Noises", 1));
        // Hidden comes after four presses and Top Middle on the fifth, which shows that the HUD
        // Pos cycle wraps.
        assertEquals("HUD Pos: Hidden", click("HUD Pos", 4));
        assertEquals("HUD Pos: Top Middle", click("HUD Pos", 1));
        // Cap Expire reads Immediate after four presses and is saved as 0 minutes.
        assertEquals("Cap Expire: Immediate", click("Cap Expire", 4));
        assertEquals("Ping Time: 5s", click("Ping Time", 1));
        assertEquals("Map Overlay: OFF", click("Map Overlay", 1));
        // Eleven presses of Flag Scale land on 0.5x, which is saved as the float 0.5.
        assertEquals("Flag Scale: 0.5x", click("Flag Scale", 11));
        Game.type(1, "secret");
        // Towns are split on commas, trimmed and lowercased, and empty entries are dropped: "
        // Paris , ,LYON" is saved as ["paris","lyon"].
        Game.type(2, " Paris , ,LYON");
        Game.button("Save & Close").press();
        // Save & Close closes the screen outright rather than going back to another one.
        assertNull(class_310.method_1551().field_1755);

        JsonObject saved = JsonParser.parseString(Files.readString(TestWorld.gameDir.resolve("config/crusalis_utils.json"))).getAsJsonObject();
        assertEquals(false, saved.get("showAlerts").getAsBoolean());
        assertEquals(false, saved.get("playFlagNoises").getAsBoolean());
        assertEquals("TOP_MIDDLE", saved.get("hudPosition").getAsString());
        assertEquals(0, saved.get("capturedExpireMinutes").getAsInt());
        assertEquals(5, saved.get("pingDurationSeconds").getAsInt());
        assertEquals(false, saved.get("showMinimapOverlay").getAsBoolean());
        assertEquals(0.5f, saved.get("flagHudScale").getAsFloat());
        assertEquals("secret", saved.get("authKey").getAsString());
        assertEquals("[\"paris\",\"lyon\"]", saved.get("alertTowns").toString());
    }
}
