// Stand-in for Fabric API's KeyBindingHelper: keeps the registered bindings so the host can press
// one by its key code.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public class KeyBindingHelper {
    public static final List<class_304> BINDINGS = new CopyOnWriteArrayList<>();

    public static class_304 registerKeyBinding(class_304 binding) {
        BINDINGS.add(binding);
        return binding;
    }

    /** Presses every binding on this key code; false when none is bound to it. */
    public static boolean press(int code) {
        boolean bound = false;
        for (class_304 binding : BINDINGS) {
            if (binding.code == code) {
                binding.press();
                bound = true;
            }
        }
        return bound;
    }
}
