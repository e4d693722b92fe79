// Stand-in for the game's part in loading and running the mod (Fabric Loader and the Minecraft
// client loop): shared by the example host and the tests.
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;
import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;

public final class Game {
    private Game() {
    }

    /** Reads fabric.mod.json from the classpath and runs the main, then the client entrypoints. */
    public static void loadMod() throws Exception {
        JsonObject mod;
        try (Reader in = new InputStreamReader(Game.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (var name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (var name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
    }

    /** Joins a world as this player, with a minimap session whose processor has this zoom. */
    public static class_746 join(String name, double x, double y, double z, double zoom) {
        class_310 client = class_310.method_1551();
        client.session = new class_320(name);
        client.field_1724 = new class_746(name, x, y, z);
        BuiltInHudModules.MINIMAP.setCurrentSession(new MinimapSession(new MinimapProcessor(zoom, false, false)));
        return client.field_1724;
    }

    /** One client tick: the end-of-tick event, then the queued tasks. */
    public static void tick() {
        class_310 client = class_310.method_1551();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        client.runTasks();
    }

    /** A message from the server, as game (system) chat; then the tasks it queued run. */
    public static void message(String text) {
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(class_2561.method_43470(text), false);
        class_310.method_1551().runTasks();
    }

    /** Leaves the server. */
    public static void disconnect() {
        class_310 client = class_310.method_1551();
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, client);
        client.runTasks();
    }

    /** The open screen's button with this label (formatting codes left out), else the first whose label starts so; else null. */
    public static class_4185 button(String label) {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) return null;
        class_4185 found = null;
        for (Object child : screen.children) {
            if (!(child instanceof class_4185 b)) continue;
            String text = plain(b.getMessage().getString());
            if (text.equals(label)) return b;
            if (found == null && text.startsWith(label)) found = b;
        }
        return found;
    }

    /** Types into the open screen's n-th text field, counted from 1. */
    public static void type(int n, String text) {
        List<Object> fields = class_310.method_1551().field_1755.children.stream().filter(c -> c instanceof class_342).toList();
        ((class_342) fields.get(n - 1)).method_1852(text);
    }

    /** The text without Minecraft's formatting codes. */
    public static String plain(String text) {
        return text.replaceAll("§.", "");
    }

    /** What one frame drew: the HUD, and the open screen (empty when none is open). */
    public record Frame(class_332 hud, class_332 screen) { }

    /** One frame: the HUD, then the open screen at this mouse position. */
    public static Frame frame(int mouseX, int mouseY) {
        class_310 client = class_310.method_1551();
        Frame frame = new Frame(new class_332(), new class_332());
        HudRenderCallback.EVENT.invoker().onHudRender(frame.hud(), null);
        if (client.field_1755 != null) client.field_1755.method_25394(frame.screen(), mouseX, mouseY, 0f);
        return frame;
    }
}
