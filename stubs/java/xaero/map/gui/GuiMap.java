// Stand-in for Xaero's World Map screen: its private camera and scale fields, and the render
// method the world map mixin injects into.
package xaero.map.gui;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class GuiMap extends class_437 {
    private double cameraX, cameraZ, scale, lastCameraX, lastCameraZ;

    public GuiMap(double cameraX, double cameraZ, double scale) {
        super(class_2561.method_43470("World Map"));
        this.cameraX = lastCameraX = cameraX;
        this.cameraZ = lastCameraZ = cameraZ;
        this.scale = scale;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTicks) {
        super.method_25394(context, mouseX, mouseY, partialTicks);
    }
}
