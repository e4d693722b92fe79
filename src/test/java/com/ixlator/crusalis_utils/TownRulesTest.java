/*
 * Builds its own world, writes it as geometry.json and social.json for a map server on a free
 * port, and fetches it once as alpha, a resident of Rome. The tests read capture routes back as
 * coordinate sets and draw world-map rectangles to check merging and colours. Block coordinates in
 * the expectations are chunk centres, 16 × chunk + 8.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixlator.crusalis_utils.client.map2.TownMapData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import host.MapServer;
import net.minecraft.class_332;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The town data's rules, on a small world of its own: Rome is a 7 x 7 town whose home territory
 * (core (3, 3)) has two holes, (1, 1) and (3, 2), which form a second territory with its core at
 * (1, 1); Ostia is L-shaped; Lugdunum is one chunk in another nation.
 */
class TownRulesTest {
    /**
     * Builds one territory entry. The core is optional, and the chunks go out as a flat array of
     * alternating x and z values.
     */
    private static JsonObject territory(String name, int[] core, List<int[]> chunks) {
        JsonObject t = new JsonObject();
        t.addProperty("name", name);
        if (core != null) t.add("coreChunk", pair(core[0], core[1]));
        JsonArray flat = new JsonArray();
        for (int[] c : chunks) flat.addAll(pair(c[0], c[1]));
        t.add("chunks", flat);
        return t;
    }

    private static JsonArray pair(int x, int z) {
        JsonArray a = new JsonArray();
        a.add(x);
        a.add(z);
        return a;
    }

    /**
     * Turns edges into a set of (x1, z1, x2, z2) lists, so the comparison ignores the order of the
     * edges.
     */
    private static Set<List<Double>> segments(List<TownMapData.BorderSegment> edges) {
        return edges.stream().map(e -> List.of(e.x1, e.z1, e.x2, e.z2)).collect(Collectors.toSet());
    }

    @BeforeAll
    static void start() throws Exception {
        List<int[]> home = new ArrayList<>();
        // Every chunk of the 7 × 7 square except the two holes, which territory 11 takes.
        for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) if (!(x == 1 && z == 1) && !(x == 3 && z == 2)) home.add(new int[]{x, z});
        JsonObject territories = new JsonObject();
        territories.add("10", territory("Forum", new int[]{3, 3}, home));
        territories.add("11", territory("Walls", new int[]{1, 1}, List.of(new int[]{1, 1}, new int[]{3, 2})));
        // Harbour has no core chunk. Its chunks form a 2 × 2 block plus a separate chunk at (13,
        // 1).
        territories.add("12", territory("Harbour", null, List.of(new int[]{10, 0}, new int[]{11, 0}, new int[]{10, 1}, new int[]{11, 1}, new int[]{13, 1})));
        territories.add("13", territory("Hill", new int[]{20, 0}, List.<int[]>of(new int[]{20, 0})));
        JsonObject geometry = new JsonObject();
        geometry.add("territories", territories);
        String social = """
                {"residents": [{"uuid": "r1", "username": "alpha"}],
                 "towns": [{"uuid": "t1", "name": "Rome", "home_territory_id": 10, "nation_uuid": "n1"},
                           {"uuid": "t2", "name": "Ostia", "home_territory_id": 12, "nation_uuid": "n1"},
                           {"uuid": "t3", "name": "Lugdunum", "home_territory_id": 13, "nation_uuid": "n2"}],
                 "members": [{"resident_uuid": "r1", "town_uuid": "t1"}],
                 "territories": [{"town_uuid": "t1", "territory_id": 10}, {"town_uuid": "t1", "territory_id": 11},
                                 {"town_uuid": "t2", "territory_id": 12}, {"town_uuid": "t3", "territory_id": 13}],
                 "nations": [{"uuid": "n1", "name": "Latium", "capital_uuid": "t1"},
                             {"uuid": "n2", "name": "Gaul", "capital_uuid": "t3"}]}""";
        Path dir = Files.createTempDirectory("world");
        Files.writeString(dir.resolve("geometry.json"), geometry.toString());
        Files.writeString(dir.resolve("social.json"), social);
        System.setProperty("crusalis_utils.map_server", "http://127.0.0.1:" + MapServer.start(0, dir).getAddress().getPort());
        TestWorld.start("alpha");
        TownMapData.forceFetchMapData();
        TestWorld.tickUntil(() -> !TownMapData.getCityMarkers().isEmpty(), 200);
    }

    /**
     * Chunk (2, 2) centres at (40, 40) and (3, 3) at (56, 56). The route runs (2, 2) to (2, 3) to
     * (3, 3), with its mirror from (4, 2) at x 72.
     */
    @Test
    void captureRoutesKeepEveryTieFromTheCoreToTheNearestOutline() {
        // From core (3, 3) the nearest outline chunks are (2, 2) and (4, 2), two steps away.
        assertEquals(Set.of(List.of(40.0, 40.0, 40.0, 56.0), List.of(40.0, 56.0, 56.0, 56.0),
                List.of(72.0, 40.0, 72.0, 56.0), List.of(72.0, 56.0, 56.0, 56.0)), segments(TownMapData.getCapturePathEdges()));
    }

    /**
     * In blocks, the route goes from (3, 3) to (3, 2) at (56, 40), jumps to (1, 1) at (24, 24),
     * then runs out to the edge chunks (1, 0) and (0, 1) at (24, 8) and (8, 24).
     */
    @Test
    void townCaptureRouteJumpsThroughAnotherTerritorysCore() {
        // From the edge to core (1, 1), across to its territory's (3, 2), then into the home core.
        assertEquals(Set.of(List.of(56.0, 56.0, 56.0, 40.0), List.of(56.0, 40.0, 24.0, 24.0),
                List.of(24.0, 24.0, 24.0, 8.0), List.of(24.0, 24.0, 8.0, 24.0)), segments(TownMapData.getTownCapturePathEdges()));
    }

    @Test
    void townsAreCoveredByMergedRectanglesColouredByOverrideThenRelation() {
        class_332 drawn = new class_332();
        // Camera x 160 at scale 1 puts block x 0 at 427 − 160 = 267. Rome's 112 blocks end at 379
        // and 352, forming one rectangle that includes the holes, which also belong to Rome.
        TownMapData.renderWorldMapRectangles(drawn, 160, 0, 1.0, 854, 480, "alpha");
        List<class_332.Fill> own = drawn.fills.stream().filter(f -> f.color() == 0x7700FF00).toList();
        assertEquals(List.of(new class_332.Fill(267, 240, 379, 352, 0x7700FF00)), own.stream().filter(f -> f.x1() == 267).toList());
        // Ostia's 2 × 2 block is blocks 160 to 192, screen 427 to 459. Chunk (13, 1) is blocks 208
        // to 224 by 16 to 32, screen 475 to 491 by 256 to 272.
        assertTrue(own.containsAll(List.of(new class_332.Fill(427, 240, 459, 272, 0x7700FF00), new class_332.Fill(475, 256, 491, 272, 0x7700FF00))));
        assertEquals(3, own.size()); // Rome whole, Ostia in two pieces: both in the player's nation
        assertTrue(drawn.fills.contains(new class_332.Fill(587, 240, 603, 256, 0x77FFFF00)));

        TownMapData.setColorOverride("Latium", "#123456");
        // An override that is not a valid hex colour leaves Gaul on its relation colour. Latium's
        // valid override recolours its three fills and keeps the alpha.
        TownMapData.setColorOverride("Gaul", "#zzzzzz");
        class_332 overridden = new class_332();
        TownMapData.renderWorldMapRectangles(overridden, 160, 0, 1.0, 854, 480, "alpha");
        assertEquals(3, overridden.fills.stream().filter(f -> f.color() == 0x77123456).count());
        assertTrue(overridden.fills.contains(new class_332.Fill(587, 240, 603, 256, 0x77FFFF00)));
        // Overrides stay in TownMapData, so they are cleared for later tests.
        TownMapData.clearColorOverrides();
    }
}
