// Stand-in for Minecraft's KeyBinding (class_304) and KeyBinding.Category (class_11900): a key
// code and a count of presses that method_1436 consumes one at a time.
package net.minecraft;

public class class_304 {
    public final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, class_11900 category) {
        this.code = code;
    }

    /** The game's key handler: one more press. */
    public synchronized void press() {
        timesPressed++;
    }

    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public record class_11900(class_2960 id) {
        public static class_11900 method_74698(class_2960 id) {
            return new class_11900(id);
        }
    }
}
