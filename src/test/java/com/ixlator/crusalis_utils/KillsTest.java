/*
 * Feeds death messages to chat after the ping server has synced two relations, Germany as enemy
 * and France as ally. It checks which messages count as kills of alpha and that each count is
 * written to the config file at once. It then checks how the Kills tab totals, pages and filters
 * the kills. The Filter button cycles ALL, ENEMIES and ALLIES, and the map data and relations must
 * both have arrived before the tab is read.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.Game;
import host.PingServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Kill messages, the Kills tab and the kill pattern's rules. */
class KillsTest {
    private static List<String> texts(class_332 drawn) {
        return drawn.texts.stream().map(t -> Game.plain(t.text())).toList();
    }

    @Test
    void killsOfThePlayerAreCountedSavedAndListedByRelation() throws Exception {
        PingServer server = TestWorld.pingServer("{\"whitelist\": [\"alpha\"], \"relationships\": {\"Germany\": \"enemy\", \"France\": \"ally\"}}");
        TestWorld.mapServer();
        TestWorld.start("alpha");
        TownMapData.forceFetchMapData();
        TestWorld.tickUntil(() -> SharedState.RELATIONSHIPS.size() == 2 && !TownMapData.getCityMarkers().isEmpty(), 200);

        // Only deaths of alpha count, so the second message adds nothing.
        Game.message("alpha was slain by Bob");
        Game.message("Carl was slain by Bob");
        assertEquals(Map.of("Bob", 1), ConfigManager.getConfig().kills);
        Path file = TestWorld.gameDir.resolve("config/crusalis_utils.json");
        // The kill is already on disk with no save step.
        assertEquals(1, JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonObject("kills").get("Bob").getAsInt());

        // A chat prefix, a colour code and different case still count, as "shot by" and "blown up
        // by" do. The "Bo" line and "was eaten by" leave the map as it was, as the equality with a
        // one-entry map shows.
        Game.message("[PvP] alpha was shot by Bob");
        Game.message("§7ALPHA was blown up by Bob");
        Game.message("alpha was slain by Bo");
        Game.message("alpha was eaten by Bob");
        assertEquals(Map.of("Bob", 3), ConfigManager.getConfig().kills);

        Game.message("alpha was slain by bravo");
        Game.message("alpha was slain by bravo");
        // p01 to p11 add eleven killers with one kill each, for 13 killers and 16 kills in all.
        for (int i = 1; i <= 11; i++) Game.message("alpha was slain by p" + (i < 10 ? "0" : "") + i);

        KeyBindingHelper.press(GLFW.GLFW_KEY_O);
        Game.tick();
        Game.button("Kills").press();
        List<String> all = texts(Game.frame(0, 0).screen());
        assertTrue(all.contains("Total Kills (ALL): 16"));
        // Rows run from the most kills down, and each is a "name - relation" line followed by its
        // "N Kills" line.
        assertEquals(List.of("Bob - Enemy", "3 Kills", "bravo - Ally", "2 Kills"), all.subList(all.indexOf("Bob - Enemy"), all.indexOf("Bob - Enemy") + 4));
        // Ten rows fit a page, so 13 killers give pages of 10 and 3.
        assertEquals(10, all.stream().filter(t -> t.endsWith(" Kills")).count());
        assertTrue(all.contains("Page 1 / 2"));
        assertFalse(Game.button("< Prev").field_22763);

        Game.button("Next >").press();
        List<String> second = texts(Game.frame(0, 0).screen());
        assertEquals(3, second.stream().filter(t -> t.endsWith(" Kills")).count());
        assertTrue(second.contains("Page 2 / 2"));
        assertFalse(Game.button("Next >").field_22763);

        // One press moves the filter from ALL to ENEMIES, which leaves only the killer marked
        // Enemy and 3 kills.
        Game.button("Filter: ALL").press();
        List<String> enemies = texts(Game.frame(0, 0).screen());
        assertTrue(enemies.contains("Total Kills (ENEMIES): 3"));
        assertTrue(enemies.contains("Bob - Enemy") && enemies.contains("Page 1 / 1"));
        // The next press moves to ALLIES, which leaves only bravo and 2 kills.
        Game.button("Filter: ENEMIES").press();
        List<String> allies = texts(Game.frame(0, 0).screen());
        assertTrue(allies.contains("Total Kills (ALLIES): 2"));
        assertEquals(List.of("bravo - Ally"), allies.stream().filter(t -> t.contains(" - ")).toList());
        server.stop();
    }
}
