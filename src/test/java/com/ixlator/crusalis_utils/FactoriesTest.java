/*
 * Seeds the ping server with ten factories whose times are built from the current clock. It opens
 * the Factories tab and turns each row's "Next:" text into minutes to compare with the expected
 * gap. It then marks a waypoint, adds a factory through AddFactoryScreen and waits for it to come
 * back in SharedState. Next it pages to where the new factory lands and removes it with X. The
 * seeded list must reach SharedState.FACTORIES before the screen opens.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixlator.crusalis_utils.client.map.AddFactoryScreen;
import com.ixlator.crusalis_utils.client.map.ConfigScreen;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Game;
import host.PingServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The Factories tab, its times to next, its pages, Mark, and adding and removing factories. */
class FactoriesTest {
    /**
     * Accepts the three forms a row can show, "Xh Ym", "N hour" or "N hours", and "N mins",
     * anchored at the end of the row.
     */
    private static final Pattern NEXT = Pattern.compile("Next: in (?:(\\d+)h (\\d+)m|(\\d+) hours?|(\\d+) mins)$");

    /**
     * Builds one factory record with fixed coordinates (10, 64, 20), country and type; only the
     * name and times differ.
     */
    private static JsonObject factory(String name, String times) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        f.addProperty("x", 10);
        f.addProperty("y", 64);
        f.addProperty("z", 20);
        f.addProperty("times", times);
        f.addProperty("country", "France");
        f.addProperty("type", "Iron");
        return f;
    }

    private static List<String> screenTexts() {
        return Game.frame(0, 0).screen().texts.stream().map(t -> Game.plain(t.text())).toList();
    }

    /** Minutes to the next time shown in the row of this factory. */
    private static long minutesToNext(List<String> texts, String name) {
        // The time line is taken to be the text drawn right after the factory's "name (type)"
        // heading.
        String row = texts.get(texts.indexOf(name + " (Iron)") + 1);
        Matcher m = NEXT.matcher(row);
        assertTrue(m.find(), row);
        // Converts the matched form to minutes: "2h 5m" gives 125, "3 hours" gives 180 and "40
        // mins" gives 40.
        if (m.group(1) != null) return Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2));
        return m.group(3) != null ? Long.parseLong(m.group(3)) * 60 : Long.parseLong(m.group(4));
    }

    private static void assertAbout(long expected, long shown) {
        // Allows one minute of slack, because the clock can move on between building the times and
        // drawing the screen.
        assertTrue(Math.abs(expected - shown) <= 1, "expected about " + expected + " minutes, shown " + shown);
    }

    @Test
    void factoriesAreListedPagedMarkedAddedAndRemoved() throws Exception {
        LocalTime now = LocalTime.now();
        DateTimeFormatter twelveHour = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
        JsonArray factories = new JsonArray();
        // " 12AM " checks trimming and a bare hour. Past Works was two hours ago, so its next time
        // is 22 hours on, with a junk second entry. Broken Clock has no parseable time.
        factories.add(factory("Midnight Mill", " 12AM "));
        factories.add(factory("Evening Works", now.plusHours(3).format(twelveHour)));
        factories.add(factory("Past Works", now.minusHours(2).format(twelveHour) + ", rubbish"));
        factories.add(factory("Broken Clock", "soon, later"));
        // Six fillers without times bring the list to exactly ten, one full page, so the added
        // factory later starts page two.
        for (int i = 5; i <= 10; i++) factories.add(factory("Filler " + i, ""));
        JsonObject state = new JsonObject();
        state.add("factories", factories);
        PingServer server = TestWorld.pingServer(state.toString());
        TestWorld.start("alpha");
        TestWorld.tickUntil(() -> SharedState.FACTORIES.size() == 10, 200);

        KeyBindingHelper.press(GLFW.GLFW_KEY_O);
        Game.tick();
        List<String> texts = screenTexts();
        // Midnight is 1440 minus the minutes since midnight: at 15:30 that is 1440 - 930 = 510.
        assertAbout(1440 - now.toSecondOfDay() / 60, minutesToNext(texts, "Midnight Mill"));
        assertAbout(180, minutesToNext(texts, "Evening Works"));
        assertAbout(1320, minutesToNext(texts, "Past Works"));
        assertTrue(texts.get(texts.indexOf("Broken Clock (Iron)") + 1).endsWith("Next: None"));
        assertTrue(texts.contains("Page 1 / 1"));
        assertFalse(Game.button("Next >").field_22763);

        // The first Mark button belongs to Midnight Mill, so only its waypoint is added.
        Game.button("Mark").press();
        assertEquals(List.of("Midnight Mill (Iron)"), TestWorld.waypoints());

        // Kept so the test can check that saving returns to this same screen instance.
        ConfigScreen configScreen = (ConfigScreen) class_310.method_1551().field_1755;
        Game.button("Add Factory").press();
        assertTrue(class_310.method_1551().field_1755 instanceof AddFactoryScreen);
        Game.type(1, "River Forge");
        Game.type(2, "Germany");
        Game.type(3, "Gold");
        Game.type(4, "9am");
        // Coordinates are typed as a comma-separated x, y, z list.
        Game.type(5, "1, 2, 3");
        Game.button("Save Factory").press();
        assertEquals(configScreen, class_310.method_1551().field_1755);
        TestWorld.tickUntil(() -> SharedState.FACTORIES.size() == 11, 200);
        SharedState.Factory added = SharedState.FACTORIES.get(10);
        assertEquals(List.of("River Forge", "Germany", "Gold", "9am"), List.of(added.name, added.country, added.type, added.times));
        assertEquals(List.of(1, 2, 3), List.of(added.x, added.y, added.z));

        Game.button("Kills").press();
        Game.button("Factories").press();
        Game.button("Next >").press();
        texts = screenTexts();
        assertTrue(texts.contains("Page 2 / 2") && texts.contains("River Forge (Gold)"));
        assertFalse(Game.button("Next >").field_22763);
        // River Forge is the only row on page two, so its X removes it, and the server's list must
        // shrink back to ten.
        Game.button("X").press();
        TestWorld.tickUntil(() -> SharedState.FACTORIES.size() == 10, 200);
        assertEquals(10, server.state().getAsJsonArray("factories").size());
        server.stop();
    }
}
