// Stand-in for Minecraft's Screen (class_437): holds its children and draws their labels and
// text; class_310.method_1507 initialises it.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    /** The buttons and text fields added since the last method_37067, in order. */
    public final List<Object> children = new ArrayList<>();

    /**
     * The title is dropped here; the game's Screen keeps it.
     */
    protected class_437(class_2561 title) {
    }

    protected void method_25426() {
    }

    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }

    protected void method_37067() {
        children.clear();
    }

    /**
     * Draws plain rectangles and text for each child, whereas the game's Screen lets each widget
     * render itself.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (Object child : new ArrayList<>(children)) {
            if (child instanceof class_4185 b) {
                context.method_25294(b.x, b.y, b.x + b.width, b.y + b.height, b.field_22763 ? 0xFF666666 : 0xFF333333);
                context.method_27534(field_22793, b.getMessage(), b.x + b.width / 2, b.y + (b.height - 8) / 2, 0xFFFFFFFF);
            } else if (child instanceof class_342 f) {
                context.method_25294(f.x, f.y, f.x + f.width, f.y + f.height, 0xFF000000);
                context.method_51433(field_22793, f.method_1882(), f.x + 4, f.y + (f.height - 8) / 2, 0xFFE0E0E0, true);
            }
        }
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }
}
