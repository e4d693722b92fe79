/*
 * Calls the overlay Mixin's private onRenderMinimap handler by reflection, as the minimap would at
 * the end of its render, with a session at zoom 2 and the player at yaw 90. A Recording draw
 * context keeps each fill together with its transform. The test uses it to check the chunk, core,
 * border, capture-line and flag fills, and whether the map is rotated or only scaled. The map data
 * must be fetched before rendering, and the last check shows that the config switch turns the
 * overlay off.
 */
package com.ixlator.crusalis_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.mixin.XaeroMinimapMixin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import host.Game;
import net.minecraft.class_332;
import org.joml.Matrix3x2f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.render.module.ModuleRenderContext;

/** The overlay Mixin calls at the return of the minimap's render, over the sample world. */
class MinimapOverlayTest {
    /** A draw context that also keeps the transform each fill was drawn under. */
    static class Recording extends class_332 {
        /**
         * Holds one entry per fill in draw order, so index i matches fills.get(i).
         */
        final List<Matrix3x2f> transforms = new ArrayList<>();

        @Override
        public void method_25294(int x1, int y1, int x2, int y2, int color) {
            super.method_25294(x1, y1, x2, y2, color);
            // Copies the current matrix, because the stack's matrix is changed in place by later
            // transforms.
            transforms.add(new Matrix3x2f(method_51448()));
        }
    }

    private static Recording render(boolean lockNorth) throws Exception {
        // Looks the handler up by its exact parameter types, so a signature change fails here.
        Method handler = XaeroMinimapMixin.class.getDeclaredMethod("onRenderMinimap",
                MinimapSession.class, ModuleRenderContext.class, class_332.class, float.class, CallbackInfo.class);
        handler.setAccessible(true);
        Recording drawn = new Recording();
        // The 2.0 is the zoom that shows up as the transform's scale below; lockNorth decides
        // whether the map turns with the player.
        MinimapSession session = new MinimapSession(new MinimapProcessor(2.0, lockNorth, false));
        // The render area starts at (10, 10) and is 128 by 128.
        handler.invoke(new XaeroMinimapMixin(), session, new ModuleRenderContext(10, 10, 128, 128), drawn, 0f, new CallbackInfo("render", true));
        return drawn;
    }

    private static boolean hasFill(class_332 drawn, int color) {
        return drawn.fills.stream().anyMatch(f -> f.color() == color);
    }

    @Test
    void drawsChunksCoresBordersPathsAndFlagsTurningUnlessNorthIsLocked() throws Exception {
        TestWorld.mapServer();
        TestWorld.start("alpha").yaw = 90;
        TownMapData.forceFetchMapData();
        TestWorld.tickUntil(() -> !TownMapData.getCityMarkers().isEmpty(), 200);
        Game.message("[War] Bob is attacking France at (10, 64, -5)");

        Recording drawn = render(false);
        assertTrue(drawn.fills.contains(new class_332.Fill(16, 16, 32, 32, 0x7700FF00)), "Paris chunk (1, 1)");
        // The chunk the player stands in is drawn in a darker shade of the town's green.
        assertTrue(drawn.fills.contains(new class_332.Fill(0, 0, 16, 16, 0x7700B200)), "the player's own chunk, darker");
        assertTrue(drawn.fills.contains(new class_332.Fill(16, 16, 32, 17, 0xFFFF69B4)), "core rim");
        assertTrue(hasFill(drawn, 0xFF000000), "borders");
        assertTrue(hasFill(drawn, 0xFFFFA500) && hasFill(drawn, 0xFFFF0033), "capture lines");
        assertTrue(drawn.fills.contains(new class_332.Fill(0, -16, 16, -15, 0xFFFF3333)), "the flag's rim, chunk (0, -1)");
        Matrix3x2f turned = drawn.transforms.get(0);
        // At yaw 90 the cosine is 0 and the sine is 1, so the scaled rotation gives m00 = 0 and
        // |m01| = 2.
        assertEquals(0f, turned.m00, 1e-5f); // yaw 90: turned a quarter
        assertEquals(2f, Math.abs(turned.m01), 1e-5f);

        // With north locked there is no rotation, so m00 is just the zoom of 2.
        assertEquals(2f, render(true).transforms.get(0).m00, 1e-5f); // north locked: zoom only

        ConfigManager.getConfig().showMinimapOverlay = false;
        assertTrue(render(false).fills.isEmpty());
    }
}
