package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.Crusalis_utilsClient;
import com.ixlator.crusalis_utils.client.ping.PingClient;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.util.function.BooleanSupplier;

import host.PingServer;
import net.minecraft.class_310;
import net.minecraft.class_320;
import org.junit.jupiter.api.Test;

/** Job 25: whitelist edits go to the server, and its next sync carries them. */
class WhitelistEditTest {
    private static boolean authorized(String name) {
        class_310 client = class_310.method_1551();
        class_320 own = client.session;
        client.session = new class_320(name);
        boolean result = Crusalis_utilsClient.isAuthorized();
        client.session = own;
        return result;
    }

    @Test
    void addedThenRemovedUserFollowsTheServersSync() throws Exception {
        PingServer server = TestWorld.pingServer(TestWorld.DATA.resolve("state.json"));
        TestWorld.start("alpha");
        TestWorld.tickUntil(() -> !SharedState.FACTORIES.isEmpty(), 200);
        assertFalse(authorized("zulu"));

        PingClient.addWhitelistedUser("zulu");
        BooleanSupplier zuluListed = () -> authorized("zulu");
        TestWorld.tickUntil(zuluListed, 200);
        assertTrue(server.state().getAsJsonArray("whitelist").toString().contains("\"zulu\""));

        PingClient.removeWhitelistedUser("zulu");
        TestWorld.tickUntil(() -> !zuluListed.getAsBoolean(), 200);
        assertTrue(authorized("alpha"));
        server.stop();
    }
}
