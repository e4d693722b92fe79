// Stand-in for Minecraft's Window (class_1041): a scaled size and a real GLFW window handle,
// made on first use, on GLFW's null platform when no DISPLAY is set.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_1041 {
    public int scaledWidth = 854;
    public int scaledHeight = 480;
    private long handle;

    public int method_4486() {
        return scaledWidth;
    }

    public int method_4502() {
        return scaledHeight;
    }

    public synchronized long method_4490() {
        if (handle == 0) {
            if (System.getenv("DISPLAY") == null) GLFW.glfwInitHint(GLFW.GLFW_PLATFORM, GLFW.GLFW_PLATFORM_NULL);
            if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW did not start");
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
            handle = GLFW.glfwCreateWindow(scaledWidth, scaledHeight, "Crusalis Utils host", 0, 0);
        }
        return handle;
    }
}
