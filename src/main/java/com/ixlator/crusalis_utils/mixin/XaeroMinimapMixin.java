/*
 * Injected at the end of the Xaero minimap's render, it paints town claims over the minimap in
 * four passes: chunk colours with core marks, territory borders, optional capture-path lines, then
 * pulsing flag chunks, each pass drawing over the earlier ones. Player position and yaw are
 * interpolated by partialTicks, zoom comes from the minimap processor and north lock is read by
 * reflection. All passes share one scissor rectangle and one matrix that centres on the minimap,
 * rotates with the player unless locked and scales by zoom, so coordinates are blocks relative to
 * the player.
 */
package com.ixlator.crusalis_utils.mixin;

import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.Flag;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;

import java.lang.reflect.Field;
import java.util.Objects;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.module.MinimapRenderer;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.render.module.ModuleRenderContext;

@Mixin(MinimapRenderer.class)
public class XaeroMinimapMixin {





    /**
     * Hooks the return of render so the overlay draws after the minimap itself; remap is off so
     * the descriptor is used as written.
     */
    @Inject(method = "render(Lxaero/hud/minimap/module/MinimapSession;Lxaero/hud/render/module/ModuleRenderContext;Lnet/minecraft/class_332;F)V", at = @At("RETURN"), remap = false)
    private void onRenderMinimap(MinimapSession session, ModuleRenderContext ctx, class_332 guiGraphics, float partialTicks, CallbackInfo ci) {
    
        // Returning here happens before any scissor or matrix push, so nothing needs undoing.
        if (!ConfigManager.getConfig().showMinimapOverlay) return;
    
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        // 1. Get Player Position & Zoom
        class_243 pos = mc.field_1724.method_30950(partialTicks);
        double px = pos.field_1352, pz = pos.field_1350;
        double scale = session.getProcessor().getMinimapZoom();

        float yaw = mc.field_1724.method_5705(partialTicks);

        // Rotation Lock Check
        boolean lockNorth = false;

        MinimapProcessor proc = session.getProcessor();

        try {
            // Reads the processor's private modMain field, then calls getSettings and getLockNorth
            // on what it returns; any failure leaves lockNorth false without notice.
            Field modMainField = proc.getClass().getDeclaredField("modMain");
            modMainField.setAccessible(true);
            Object modMain = modMainField.get(proc);
            Object settings = modMain.getClass().getMethod("getSettings").invoke(modMain);
            lockNorth = (Boolean) settings.getClass().getMethod("getLockNorth").invoke(settings);
        } catch (Exception e) {}

        try {
            // A true result forces the lock whatever the setting said, so the enlarged map is
            // drawn north-up.
            Object isEnlarged = proc.getClass().getMethod("isEnlargedMap").invoke(proc);
            if ((Boolean) isEnlarged) lockNorth = true;
        } catch (Exception e) {}

        // 2. Culling
        int cx = (int) Math.floor(px / 16.0), cz = (int) Math.floor(pz / 16.0);
        // Math.floor keeps negative positions in the right chunk (x = −1 is chunk −1, a plain cast
        // gives 0). Radius is chunks from centre to edge plus 2: width 120 at zoom 2 gives 120 / 2
        // / 2 / 16 = 1.875, so 1 + 2 = 3 and a 7 × 7 square is scanned.
        int radius = (int)(ctx.w / 2.0 / scale / 16.0) + 2;

        // Clips all drawing to the minimap rectangle; the matching disable is the last call.
        guiGraphics.method_44379(ctx.x, ctx.y, ctx.x + ctx.w, ctx.y + ctx.h);
        guiGraphics.method_51448().pushMatrix();

        // 3. Transform
        guiGraphics.method_51448().translate(ctx.x + ctx.w / 2.0f, ctx.y + ctx.h / 2.0f);
        // Rotating by 180 − yaw turns the player's facing to the top of the minimap; under north
        // lock the rotation is zero.
        if (!lockNorth) guiGraphics.method_51448().rotate((float) Math.toRadians(180.0f - yaw));
        else guiGraphics.method_51448().rotate((float) Math.toRadians(0));

        guiGraphics.method_51448().scale((float) scale, (float) scale);

        // The local player's name, from which every chunk colour lookup finds the player's town.
        String playerName = mc.field_1724.method_5477().getString();

        // PASS 1: Rectangles & Core Lines
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // A colour of 0 means nothing to draw.
                int color = TownMapData.getChunkColor(x, z, playerName);

                if (color != 0) {
                    // Chunk corner relative to the player in blocks; translation and scale turn it
                    // into minimap pixels.
                    float relX = (float) (x * 16.0 - px);
                    float relZ = (float) (z * 16.0 - pz);
                    guiGraphics.method_25294((int)relX, (int)relZ, (int)relX+16, (int)relZ+16, color);
                    // A faint dark line on the top and left edge of each coloured chunk separates
                    // neighbours of the same colour.
                    int dropShadow = 0x30000000;
                    guiGraphics.method_25294((int)relX, (int)relZ, (int)relX+16, (int)relZ+1, dropShadow);
                    guiGraphics.method_25294((int)relX, (int)relZ, (int)relX+1, (int)relZ+16, dropShadow);

                    // Core chunks get a one-block pink rim and a red X.
                    if (TownMapData.isCoreChunk(x, z)) {
                        int dx = (int)relX, dz = (int)relZ;
                        int pink = 0xFFFF69B4;
                        int red = 0xFFFF0000;

                        guiGraphics.method_25294(dx, dz, dx+16, dz+1, pink);
                        guiGraphics.method_25294(dx, dz+15, dx+16, dz+16, pink);
                        guiGraphics.method_25294(dx, dz, dx+1, dz+16, pink);
                        guiGraphics.method_25294(dx+15, dz, dx+16, dz+16, pink);
                        for (int i=2; i<14; i++) {
                            // For i from 2 to 13 each step paints a 2 × 2 square on each diagonal,
                            // the second mirrored from 15 − i, forming the X inside the rim.
                            guiGraphics.method_25294(dx+i, dz+i, dx+i+2, dz+i+2, red);
                            guiGraphics.method_25294(dx+15-i, dz+i, dx+17-i, dz+i+2, red);
                        }
                    }
                }
            }
        }

        // PASS 2: Territory Borders
        int border = 0xFF000000;
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                String territory = TownMapData.getTerritoryAt(x, z);
                // Chunks with no territory draw no border.
                if (territory == null) continue;

                float relX = (float) (x * 16.0 - px);
                float relZ = (float) (z * 16.0 - pz);
                float relX2 = relX + 16;
                float relZ2 = relZ + 16;

                // An edge is drawn wherever the neighbour's territory differs or is null; the
                // strip runs from one pixel before the edge to two after, so two differing
                // neighbours' strips overlap into one thicker line.
                if (!Objects.equals(territory, TownMapData.getTerritoryAt(x, z-1))) guiGraphics.method_25294((int)relX, (int)relZ-1, (int)relX2, (int)relZ+2, border);
                if (!Objects.equals(territory, TownMapData.getTerritoryAt(x, z+1))) guiGraphics.method_25294((int)relX, (int)relZ2-2, (int)relX2, (int)relZ2+1, border);
                if (!Objects.equals(territory, TownMapData.getTerritoryAt(x-1, z))) guiGraphics.method_25294((int)relX-1, (int)relZ, (int)relX+2, (int)relZ2, border);
                if (!Objects.equals(territory, TownMapData.getTerritoryAt(x+1, z))) guiGraphics.method_25294((int)relX2-2, (int)relZ, (int)relX2+1, (int)relZ2, border);
            }
        }

        // PASS 3: Capture Paths (2px wide)
        if (ConfigManager.getConfig().showMinimapCapLines) {
            int minimapCapLine = 0xFFFFA500;
            for (TownMapData.BorderSegment segment : TownMapData.getCapturePathEdges()) {
                // The larger of the two deltas picks a horizontal or vertical bar 2 pixels thick
                // centred on the segment.
                float x1 = (float)(segment.x1 - px);
                float z1 = (float)(segment.z1 - pz);
                float x2 = (float)(segment.x2 - px);
                float z2 = (float)(segment.z2 - pz);
                if (Math.abs(x1-x2) > Math.abs(z1-z2)) guiGraphics.method_25294((int)Math.min(x1,x2), (int)z1-1, (int)Math.max(x1,x2), (int)z1+1, minimapCapLine);
                else guiGraphics.method_25294((int)x1-1, (int)Math.min(z1,z2), (int)x1+1, (int)Math.max(z1,z2), minimapCapLine);
            }

            int minimapTownCapLine = 0xFFFF0033;
            for (TownMapData.BorderSegment segment : TownMapData.getTownCapturePathEdges()) {
                float x1 = (float)(segment.x1 - px);
                float z1 = (float)(segment.z1 - pz);
                float x2 = (float)(segment.x2 - px);
                float z2 = (float)(segment.z2 - pz);
                // Same rule, but drawn 1 to 3 pixels past the segment, beside the general path
                // rather than over it.
                if (Math.abs(x1-x2) > Math.abs(z1-z2)) guiGraphics.method_25294((int)Math.min(x1,x2), (int)z1+1, (int)Math.max(x1,x2), (int)z1+3, minimapTownCapLine);
                else guiGraphics.method_25294((int)x1+1, (int)Math.min(z1,z2), (int)x1+3, (int)Math.max(z1,z2), minimapTownCapLine);
            }
        }

        // PASS 4: Active Flags
        if (!FlagTracker.ACTIVE_FLAGS.isEmpty()) {

            // Pulse Animation 0.0 - 1.0
            double time = (System.currentTimeMillis() / 250.0);
            // Time is in quarter-seconds, so the pulse goes 0 to 1 and back about every 1.57
            // seconds (2π × 250 ms).
            double pulse = (Math.sin(time) + 1) / 2.0;

            // Pulse 0 gives (150, 0, 0) at alpha 100; pulse 1 gives (255, 50, 50) at alpha 200.
            int r = (int)(150 + (105 * pulse));
            int g = (int)(50 * pulse);
            int b = (int)(50 * pulse);
            int a = (int)(100 + (100 * pulse));

            // Solid Fill for Active Chunks
            int fillColor = (a << 24) | (r << 16) | (g << 8) | b;
            int outlineColor = 0xFFFF3333; // Light Red Rim
            int capturedColor = 0xFFFF0000; // Red

            for (Flag f : FlagTracker.ACTIVE_FLAGS) {
                // floorDiv maps block −1 to chunk −1, matching the floor used for the player's
                // chunk.
                int fx = Math.floorDiv(f.x, 16);
                int fz = Math.floorDiv(f.z, 16);

                // Only flags inside the scanned square are drawn.
                if (Math.abs(fx - cx) <= radius && Math.abs(fz - cz) <= radius) {
                    float relFX = (float) (fx * 16.0 - px);
                    float relFZ = (float) (fz * 16.0 - pz);
                    int ix = (int)relFX;
                    int iz = (int)relFZ;
                    int ix2 = ix + 16;
                    int iz2 = iz + 16;

                    // Uncaptured flags get the pulsing fill plus a light red rim; captured ones
                    // get only a solid red rim.
                    if (!f.isCaptured) {
                        // 1. Fill first
                        // Covers 0,0 to 16,16
                        guiGraphics.method_25294(ix, iz, ix2, iz2, fillColor);

                        // 2. 1px outline on top, inside the filled area
                        guiGraphics.method_25294(ix, iz, ix2, iz+1, outlineColor);       // Top (0)
                        guiGraphics.method_25294(ix, iz2-1, ix2, iz2, outlineColor);     // Bot (15-16)
                        guiGraphics.method_25294(ix, iz, ix+1, iz2, outlineColor);       // L   (0)
                        guiGraphics.method_25294(ix2-1, iz, ix2, iz2, outlineColor);     // R   (15-16)

                    } else {
                        // Captured Outline (0 to 16)
                        guiGraphics.method_25294(ix, iz, ix2, iz+1, capturedColor);
                        guiGraphics.method_25294(ix, iz2-1, ix2, iz2, capturedColor);
                        guiGraphics.method_25294(ix, iz, ix+1, iz2, capturedColor);
                        guiGraphics.method_25294(ix2-1, iz, ix2, iz2, capturedColor);
                    }
                }
            }
        }

        // Pops the matrix before disabling the scissor, reversing the setup order.
        guiGraphics.method_51448().popMatrix();

        guiGraphics.method_44380();
    }


}
