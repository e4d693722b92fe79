// Stand-in for Xaero's HUD module render context: where the minimap sits on screen.
package xaero.hud.render.module;

public class ModuleRenderContext {
    public int x, y, w, h;

    public ModuleRenderContext(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
