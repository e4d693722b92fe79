/*
 * Fetches the sample world from the map server and checks what TownMapData builds from it. The
 * checks cover chunk-to-town and chunk-to-territory lookups, territory details and core chunks,
 * town-to-nation and player-to-town maps, and city markers with their capital flag. They also
 * cover capture path edges and drawn borders. The fetch completes without client ticks, so the
 * test only polls for markers.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.map2.TownMapData;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

/** The web map's feeds become towns, territories, nations, players, borders and paths. */
class TownDataTest {
    @Test
    void fetchBuildsTheTownData() throws Exception {
        TestWorld.mapServer();
        TestWorld.start("alpha");
        TownMapData.forceFetchMapData();
        // Polls every 20 ms up to 250 times, about 5 s. Unlike tickUntil, the loop does not fail
        // by itself, so a late fetch shows up as the first assertion failing.
        for (int i = 0; i < 250 && TownMapData.getCityMarkers().isEmpty(); i++) Thread.sleep(20);

        assertEquals("Paris", TownMapData.getTownAt(4, 2));
        assertEquals("Berlin", TownMapData.getTownAt(7, 1));
        assertEquals("2", TownMapData.getTerritoryAt(4, 2));
        TownMapData.Territory loire = TownMapData.getTerritoryDataCache().get("2");
        assertEquals("Loire Fields", loire.name);
        assertEquals(List.of("Iron", "Coal"), loire.nodes);
        assertTrue(TownMapData.isCoreChunk(3, 1));
        assertFalse(TownMapData.isCoreChunk(4, 1));
        assertEquals("France", TownMapData.getNationForTown("Lyon"));
        assertEquals(List.of("France", "Germany"), TownMapData.getNationNames().stream().sorted().toList());
        assertEquals("Berlin", TownMapData.getPlayerTown("bob"));

        Map<String, Boolean> capitals = TownMapData.getCityMarkers().stream().collect(Collectors.toMap(m -> m.name, m -> m.isCapital));
        assertEquals(Map.of("Paris", true, "Lyon", false, "Berlin", true), capitals);
        TownMapData.CityMarker lyon = TownMapData.getCityMarkers().stream().filter(m -> m.name.equals("Lyon")).findFirst().get();
        assertEquals(List.of(1, 5), List.of(lyon.x, lyon.z));

        assertFalse(TownMapData.getCapturePathEdges().isEmpty());
        assertFalse(TownMapData.getTownCapturePathEdges().isEmpty());
        // Both border renders, at camera (64, 64) and scale 1 on an 854 × 480 window, must record
        // some fills into this fresh context.
        class_332 borders = new class_332();
        TownMapData.renderTerritoryBorders(borders, 64, 64, 1.0, 854, 480);
        TownMapData.renderTownBorders(borders, 64, 64, 1.0, 854, 480);
        assertFalse(borders.fills.isEmpty());
    }
}
