// Stand-in for Minecraft's DrawContext (class_332): draws nothing, records every fill and every
// text in order, and holds a real JOML matrix stack.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix3x2fStack;

/**
 * Records calls instead of drawing, unlike Minecraft's DrawContext; the scissor calls method_44379
 * and method_44380 do nothing, so clipped text is still recorded.
 */
public class class_332 {
    public record Fill(int x1, int y1, int x2, int y2, int color) { }
    public record DrawnText(String text, int x, int y, int color) { }

    public final List<Fill> fills = new ArrayList<>();
    public final List<DrawnText> texts = new ArrayList<>();
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(16);

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(x1, y1, x2, y2, color));
    }

    public void method_27535(class_327 renderer, class_2561 text, int x, int y, int color) {
        texts.add(new DrawnText(text.getString(), x, y, color));
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        texts.add(new DrawnText(text.getString(), centerX - renderer.method_1727(text.getString()) / 2, y, color));
    }

    public void method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        texts.add(new DrawnText(text, x, y, color));
    }

    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        for (int i = 0; i < lines.size(); i++) texts.add(new DrawnText(lines.get(i).getString(), x + 12, y - 12 + i * 10, 0xFFFFFFFF));
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }
}
