// Stand-in for Minecraft's ButtonWidget (class_4185) and its Builder (class_7840): a label,
// bounds and an action that does nothing while the button is inactive.
package net.minecraft;

public class class_4185 {
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    private class_2561 message;
    private final class_4241 onPress;
    public final int x, y, width, height;
    public boolean field_22763 = true;

    private class_4185(class_2561 message, class_4241 onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 getMessage() {
        return message;
    }

    /** A click, as the game gives it. */
    public void press() {
        if (field_22763) onPress.onPress(this);
    }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * Builds with no tooltip or narration, unlike the game's builder, which also applies these
         * to the button.
         */
        public class_4185 method_46431() {
            return new class_4185(message, onPress, x, y, width, height);
        }
    }
}
