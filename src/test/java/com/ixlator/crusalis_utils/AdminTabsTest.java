/*
 * Opens the config screen as alpha and sets a nation colour override on the Map Colors tab. The
 * override is checked in the local data, in the ping server's state and in the world-map fill for
 * Berlin. The test then cycles Germany's relation through the Relations tab. Both servers must
 * have synced before the screen opens, which the first tickUntil waits for.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.util.List;
import java.util.stream.Stream;

import host.Game;
import host.PingServer;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The admin's Map Colors and Relations tabs, through the ping server. */
class AdminTabsTest {
    /**
     * Returns the open screen's buttons; it fails if no screen is open, because field_1755 is
     * dereferenced.
     */
    private static Stream<class_4185> buttons() {
        return class_310.method_1551().field_1755.children.stream().filter(c -> c instanceof class_4185).map(c -> (class_4185) c);
    }

    @Test
    void adminRecoloursANationAndCyclesItsRelation() throws Exception {
        PingServer server = TestWorld.pingServer("{\"whitelist\": [\"alpha\"]}");
        TestWorld.mapServer();
        TestWorld.start("alpha");
        TownMapData.forceFetchMapData();
        // Waits for both the map data and the whitelist sync; bravo losing access shows that the
        // server's list has replaced the built-in one.
        TestWorld.tickUntil(() -> !TownMapData.getCityMarkers().isEmpty() && !TestWorld.authorized("bravo"), 200);
        int germany = TownMapData.getNationNames().indexOf("Germany");

        KeyBindingHelper.press(GLFW.GLFW_KEY_O);
        Game.tick();
        Game.button("Config").press();
        Game.button("Admin: Map Colors").press();
        // Text fields are offset by one from the nation order, so field germany + 1 is Germany's
        // row. The Set buttons follow the nation order, so the germany-th one applies the colour.
        Game.type(germany + 1, "#FF8800");
        buttons().filter(b -> b.getMessage().getString().equals("Set")).toList().get(germany).press();
        assertEquals("#FF8800", TownMapData.getColorOverride("Germany"));
        TestWorld.tickUntil(() -> server.state().getAsJsonObject("colorOverrides").has("Germany"), 200);
        assertEquals("#FF8800", server.state().getAsJsonObject("colorOverrides").get("Germany").getAsString());
        class_332 map = new class_332();
        TownMapData.renderWorldMapRectangles(map, 64, 48, 2.0, 854, 480, "alpha");
        // The fill's colour is the override with alpha 0x77.
        assertTrue(map.fills.contains(new class_332.Fill(491, 144, 587, 240, 0x77FF8800)), "Berlin in Germany's colour");

        Game.button("Back to Config").press();
        Game.button("Admin: Relations").press();
        for (String expected : List.of("ally", "enemy", "neutral")) {
            // Relation buttons sit 28 pixels apart starting at y 45, so Germany's is the one at 45
            // + 28 * germany. Each press moves the relation to the next of ally, enemy and
            // neutral, and the server's map must then hold exactly that one entry.
            buttons().filter(b -> b.y == 45 + 28 * germany).findFirst().get().press();
            TestWorld.tickUntil(() -> expected.equals(SharedState.RELATIONSHIPS.get("Germany"))
                    && server.state().getAsJsonObject("relationships").toString().equals("{\"Germany\":\"" + expected + "\"}"), 200);
        }
        server.stop();
    }
}
