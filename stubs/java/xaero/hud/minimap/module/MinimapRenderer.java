// Stand-in for Xaero's Minimap renderer: the method the overlay mixin injects into. It draws
// nothing itself.
package xaero.hud.minimap.module;

import net.minecraft.class_332;
import xaero.hud.render.module.ModuleRenderContext;

public class MinimapRenderer {
    public void render(MinimapSession session, ModuleRenderContext context, class_332 guiGraphics, float partialTicks) {
    }
}
