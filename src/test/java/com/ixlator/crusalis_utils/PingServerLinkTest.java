/*
 * Starts the ping server from the sample state file, joins as alpha and ticks until factories
 * arrive, which shows that the sync sent on opening has been applied. The test then checks that
 * the same sync filled the shared waypoints, the nation relationships and the map colour
 * overrides. It also checks that the server's whitelist, not the built-in one, now decides
 * authorization.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.Crusalis_utilsClient;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import host.PingServer;
import net.minecraft.class_310;
import net.minecraft.class_320;
import org.junit.jupiter.api.Test;

/** The link to the ping server and the sync it asks for on open. */
class PingServerLinkTest {
    @Test
    void syncOnOpenFillsTheSharedStateAndReplacesTheWhitelist() throws Exception {
        PingServer server = TestWorld.pingServer(TestWorld.DATA.resolve("state.json"));
        TestWorld.start("alpha");
        // Waits up to 200 ticks. An empty factory list is read as no sync yet, so the sample state
        // must hold at least one factory.
        TestWorld.tickUntil(() -> !SharedState.FACTORIES.isEmpty(), 200);

        SharedState.Factory factory = SharedState.FACTORIES.get(0);
        assertEquals("North Forge", factory.name);
        assertEquals("Iron", factory.type);
        assertEquals("France", factory.country);
        assertEquals(200, factory.x);
        assertEquals("Old Bridge", SharedState.SHARED_WAYPOINTS.get(0).name);
        assertEquals("bravo", SharedState.SHARED_WAYPOINTS.get(0).sender);
        assertEquals("enemy", SharedState.RELATIONSHIPS.get("Germany"));
        assertEquals("#AA00AA", TownMapData.getColorOverride("germany"));

        class_310 client = class_310.method_1551();
        assertTrue(Crusalis_utilsClient.isAuthorized());
        // Only the session name changes here, and the next check reads the whitelist against it.
        client.session = new class_320("charlie"); // on the built-in list, not on the server's
        assertFalse(Crusalis_utilsClient.isAuthorized());
        server.stop();
    }
}
