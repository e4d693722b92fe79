// Stand-in for Minecraft's TextFieldWidget (class_342): text, bounds and a maximum length.
package net.minecraft;

public class class_342 {
    public final int x, y, width, height;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String method_1882() {
        return text;
    }

    /**
     * Only truncates here; the game's text field also tests its text predicate and moves the
     * cursor.
     */
    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
        method_1852(text);
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }
}
