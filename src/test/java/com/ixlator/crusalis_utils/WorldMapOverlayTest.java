/*
 * Draws the sample world the way the world map mixin does: once for the rectangles in map space
 * and once for the screen-space overlay. The test then checks the fills and texts that the draw
 * context records.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.map2.TownMapData;

import java.util.List;

import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** What the world map mixin draws, called as it calls it, over the sample world. */
class WorldMapOverlayTest {
    @Test
    void drawsTownRectanglesBordersAndCityNames() throws Exception {
        TestWorld.mapServer();
        TestWorld.start("alpha");
        TownMapData.forceFetchMapData();
        for (int i = 0; i < 250 && TownMapData.getCityMarkers().isEmpty(); i++) Thread.sleep(20);

        // Camera at (64, 48), 2 pixels a block, on the 854 x 480 window.
        class_332 rectangles = new class_332();
        TownMapData.renderWorldMapRectangles(rectangles, 64, 48, 2.0, 854, 480, "alpha");
        // At scale 2, block x maps to 427 + 2 × (x − 64), so x 0 gives 299, and z 0 gives 240 + 2
        // × (0 − 48) = 144.
        assertTrue(rectangles.fills.contains(new class_332.Fill(299, 144, 459, 240, 0x7700FF00)), "Paris, alpha's own town");
        assertTrue(rectangles.fills.contains(new class_332.Fill(491, 144, 587, 240, 0x77FFFF00)), "Berlin");

        class_332 overlays = new class_332();
        TownMapData.renderWorldMapScreenSpace(overlays, 64, 48, 2.0, 854, 480, "alpha");
        assertTrue(overlays.fills.stream().filter(f -> f.color() == 0xFF000000).count() >= 8, "borders");
        List<String> texts = overlays.texts.stream().map(class_332.DrawnText::text).toList();
        assertTrue(texts.containsAll(List.of("Paris", "Lyon", "Berlin")));
        // The two capitals in the sample data, Paris and Berlin, each get this marker.
        assertEquals(2, texts.stream().filter("🏦"::equals).count());

        class_332 offScreen = new class_332();
        // A camera far from every town draws nothing.
        TownMapData.renderWorldMapScreenSpace(offScreen, 100_000, 100_000, 2.0, 854, 480, "alpha");
        assertTrue(offScreen.texts.isEmpty() && offScreen.fills.isEmpty());
    }
}
