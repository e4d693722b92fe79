// Stand-in for Minecraft's ClientPlayerEntity (class_746): answers the name, position, yaw and
// look target the host set, and records the messages and sounds the mod gives the player.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class class_746 {
    private final String name;
    public double x, y, z;
    public float yaw;
    /** The block the player looks at, or null for a miss. */
    public class_2338 lookingAt;
    /** Every chat line ("chat: "), action bar line ("actionbar: ") and sound ("sound: "), in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** Told of each received entry as it comes. */
    public Consumer<String> listener = line -> { };

    public class_746(String name, double x, double y, double z) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    private void receive(String line) {
        received.add(line);
        listener.accept(line);
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public void method_7353(class_2561 message, boolean actionBar) {
        receive((actionBar ? "actionbar: " : "chat: ") + message.getString());
    }

    public void method_5783(class_3414 sound, float volume, float pitch) {
        receive("sound: " + sound.id());
    }

    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        return lookingAt != null ? new class_3965(lookingAt) : new class_239(class_239.class_240.field_1333);
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_5705(float tickDelta) {
        return yaw;
    }

    public class_243 method_30950(float tickDelta) {
        return new class_243(x, y, z);
    }
}
