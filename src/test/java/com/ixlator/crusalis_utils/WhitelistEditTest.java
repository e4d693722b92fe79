/*
 * Adds a name to the whitelist through PingClient, then removes it. Each time, the test waits
 * until the server's next sync changes whether that name is authorized, which TestWorld.authorized
 * checks by briefly renaming the session.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.ping.PingClient;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.util.function.BooleanSupplier;

import host.PingServer;
import org.junit.jupiter.api.Test;

/** Whitelist edits go to the server, and its next sync carries them. */
class WhitelistEditTest {
    @Test
    void addedThenRemovedUserFollowsTheServersSync() throws Exception {
        PingServer server = TestWorld.pingServer(TestWorld.DATA.resolve("state.json"));
        TestWorld.start("alpha");
        TestWorld.tickUntil(() -> !SharedState.FACTORIES.isEmpty(), 200);
        assertFalse(TestWorld.authorized("zulu"));

        PingClient.addWhitelistedUser("zulu");
        BooleanSupplier zuluListed = () -> TestWorld.authorized("zulu");
        TestWorld.tickUntil(zuluListed, 200);
        // The server's saved state now holds the added name.
        assertTrue(server.state().getAsJsonArray("whitelist").toString().contains("\"zulu\""));

        PingClient.removeWhitelistedUser("zulu");
        TestWorld.tickUntil(() -> !zuluListed.getAsBoolean(), 200);
        // Removing zulu leaves alpha still authorized.
        assertTrue(TestWorld.authorized("alpha"));
        server.stop();
    }
}
