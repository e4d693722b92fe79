/*
 * Injected at the end of Xaero's world-map screen render, it reads camera position and scale from
 * the screen's private fields by reflection and interpolates the camera between its last and
 * current position by partialTicks. It hands these, with screen size and the local player's name,
 * to TownMapData, which draws chunk rectangles first and screen-space overlays after. Any
 * exception is swallowed so the map keeps rendering.
 */
package com.ixlator.crusalis_utils.mixin;

import com.ixlator.crusalis_utils.client.map2.TownMapData;

import java.lang.reflect.Field;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import xaero.map.gui.GuiMap;

@Mixin(GuiMap.class)
public class XaeroWorldMapMixin {

    @Inject(method = "method_25394", at = @At("RETURN"), remap = false)
    public void onRenderWorldMap(class_332 graphics, int mouseX, int mouseY, float partialTicks, CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;

        try {
            GuiMap map = (GuiMap)(Object)this;
            double cameraX = getDoubleField(map, "cameraX", 0.0);
            double cameraZ = getDoubleField(map, "cameraZ", 0.0);
            double scale = getDoubleField(map, "scale", 1.0);

            double lastCamX = getDoubleField(map, "lastCameraX", cameraX);
            double lastCamZ = getDoubleField(map, "lastCameraZ", cameraZ);
            // Linear interpolation: last 100, current 110 at partialTicks 0.5 gives 105.
            double renderX = lastCamX + (cameraX - lastCamX) * partialTicks;
            double renderZ = lastCamZ + (cameraZ - lastCamZ) * partialTicks;

            int screenW = mc.method_22683().method_4486();
            int screenH = mc.method_22683().method_4502();
            String playerName = mc.field_1724.method_5477().getString();

            // 1. Chunk rectangles
            TownMapData.renderWorldMapRectangles(graphics, renderX, renderZ, scale, screenW, screenH, playerName);

            // 2. Screen-space overlays
            TownMapData.renderWorldMapScreenSpace(graphics, renderX, renderZ, scale, screenW, screenH, playerName);

        } catch (Exception e) {
        }
    }

    private double getDoubleField(Object obj, String name, double def) {
        try {
            // getDeclaredField searches only the runtime class itself; any failure returns the
            // default, so missing lastCamera fields fall back to the current camera and no
            // interpolation happens.
            Field f = obj.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(obj);
        } catch (Exception e) { return def; }
    }
}
