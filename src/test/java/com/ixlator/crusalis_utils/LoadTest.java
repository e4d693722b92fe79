/*
 * Loads the mod into a fresh temporary game directory and checks the key bindings in order (O, J,
 * H). It then checks the default config written to disk and that a war message creates a tracked
 * flag. Last, an empty or truncated config file must leave the loaded settings unchanged.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import host.Game;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The loader's path into the mod, through to the first parsed war message. */
class LoadTest {
    @Test
    void loadsRegistersKeysWritesDefaultsAndParsesChat() throws Exception {
        Path gameDir = Files.createTempDirectory("game");
        // Points the loader at the temporary directory, so the config is written there and not
        // mixed with other runs.
        System.setProperty("fabric.gameDir", gameDir.toString());
        Game.loadMod();
        Game.join("alpha", 0, 64, 0, 1.0);

        assertEquals(List.of(GLFW.GLFW_KEY_O, GLFW.GLFW_KEY_J, GLFW.GLFW_KEY_H), KeyBindingHelper.BINDINGS.stream().map(b -> b.code).toList());
        JsonObject config = JsonParser.parseString(Files.readString(gameDir.resolve("config/crusalis_utils.json"))).getAsJsonObject();
        assertEquals("MIDDLE_LEFT", config.get("hudPosition").getAsString());
        assertEquals(10, config.get("capturedExpireMinutes").getAsInt());
        // The default alert towns are stored in lowercase.
        assertEquals("[\"france\",\"germany\",\"my_town\"]", config.get("alertTowns").toString());

        Game.message("[War] Bob is attacking Paris at (10, 64, -5)");
        assertEquals(1, FlagTracker.ACTIVE_FLAGS.size());
        // The flag keeps the coordinates from the message, which matchesLocation compares against,
        // and the town named in it.
        assertTrue(FlagTracker.ACTIVE_FLAGS.get(0).matchesLocation(10, 64, -5));
        assertEquals("Paris", FlagTracker.ACTIVE_FLAGS.get(0).town);

        // An empty or malformed file leaves the settings in place.
        for (String text : List.of("", "{\"hudPosition\": \"TOP_LEFT\",")) {
            Files.writeString(gameDir.resolve("config/crusalis_utils.json"), text);
            ConfigManager.loadConfig();
            assertEquals("MIDDLE_LEFT", ConfigManager.getConfig().hudPosition);
        }
    }
}
