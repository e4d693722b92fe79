// The example host: the game's part in starting and running the mod, and no more. It loads the
// mod as the loader does, joins a world as the named player, runs the client loop at 20 ticks a
// second and reads standard input: a plain line arrives as a game message from the server; a line
// starting with "/" is one of the commands in HELP, standing for the player's hands and eyes.
// host.ExampleHost <player> [x y z]
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_746;
import org.lwjgl.glfw.GLFW;
import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;

/**
 * Runs one client tick and one frame in each 50 ms pass of the loop, unlike the game, which draws
 * frames apart from its 20 ticks a second; when a pass runs over, the sleep is clamped to zero.
 * Standard input is read on a daemon thread and queued, so messages and commands run on the loop
 * thread between event polling and the tick, and end of input queues "/quit", which disconnects
 * before exiting. A failing command prints its exception instead of stopping the loop, and /screen
 * and /hud print the frame the previous pass recorded.
 */
public final class ExampleHost {
    static final String HELP = """
            /key O|J|H|<code>     press a key (O config, J node map, H ping)
            /click <label>        click the open screen's button whose label starts so
            /type <n> <text>      type into the open screen's n-th text field (from 1)
            /scroll <amount>      scroll the open screen at its centre
            /look <x> <y> <z>     look at this block (/look none: at nothing)
            /pos <x> <y> <z>      move the player
            /screen, /hud         print what the open screen or the HUD drew in the last frame
            /waypoints            list the minimap's waypoints
            /quit                 leave the server and stop""";

    private static Game.Frame lastFrame = new Game.Frame(new class_332(), new class_332());

    private ExampleHost() {
    }

    public static void main(String[] args) throws Exception {
        String name = args[0];
        Game.loadMod();
        class_746 player = Game.join(name, arg(args, 1, 0), arg(args, 2, 64), arg(args, 3, 0), 1.0);
        player.listener = line -> System.out.println("[" + name + "] " + line);

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (var in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException ignored) {
            }
            input.add("/quit");
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("Joined as " + name + ". Type a server message, or a command:\n" + HELP);

        class_310 client = class_310.method_1551();
        long window = client.method_22683().method_4490();
        double[] cursorX = new double[1], cursorY = new double[1];
        while (true) {
            long start = System.nanoTime();
            GLFW.glfwPollEvents();
            for (String line; (line = input.poll()) != null; ) {
                if (line.equals("/quit")) {
                    Game.disconnect();
                    System.exit(0);
                }
                if (line.startsWith("/")) command(client, line);
                else if (!line.isBlank()) Game.message(line);
            }
            Game.tick();
            GLFW.glfwGetCursorPos(window, cursorX, cursorY);
            lastFrame = Game.frame((int) cursorX[0], (int) cursorY[0]);
            Thread.sleep(Math.max(0, 50 - (System.nanoTime() - start) / 1_000_000));
        }
    }

    private static double arg(String[] args, int i, double fallback) {
        return args.length > i ? Double.parseDouble(args[i]) : fallback;
    }

    private static void command(class_310 client, String line) {
        String[] w = line.trim().split("\\s+", 3);
        class_437 screen = client.field_1755;
        try {
            switch (w[0]) {
                case "/key" -> {
                    String k = w[1].toUpperCase();
                    int code = k.length() == 1 && Character.isLetter(k.charAt(0)) ? k.charAt(0) : Integer.parseInt(k);
                    if (!KeyBindingHelper.press(code)) System.out.println("No binding on key " + code);
                }
                case "/click" -> {
                    class_4185 button = Game.button(line.trim().substring(7));
                    if (button == null) System.out.println("No such button");
                    else button.press();
                }
                case "/type" -> Game.type(Integer.parseInt(w[1]), w.length > 2 ? w[2] : "");
                case "/scroll" -> screen.method_25401(screen.field_22789 / 2.0, screen.field_22790 / 2.0, 0, Double.parseDouble(w[1]));
                case "/look" -> {
                    String[] xyz = line.trim().split("\\s+");
                    client.field_1724.lookingAt = xyz[1].equals("none") ? null
                            : new class_2338(Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]), Integer.parseInt(xyz[3]));
                }
                case "/pos" -> {
                    String[] xyz = line.trim().split("\\s+");
                    client.field_1724.x = Double.parseDouble(xyz[1]);
                    client.field_1724.y = Double.parseDouble(xyz[2]);
                    client.field_1724.z = Double.parseDouble(xyz[3]);
                }
                case "/screen" -> print(screen == null ? "(no screen open)" : screen.getClass().getSimpleName(), lastFrame.screen());
                case "/hud" -> print("HUD", lastFrame.hud());
                case "/waypoints" -> {
                    if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession s) {
                        for (Waypoint wp : s.getWorldManager().getCurrentWorld().getCurrentWaypointSet().getWaypoints()) {
                            System.out.println("  " + wp.getName() + " [" + wp.getInitials() + "] at " + wp.getX() + ", " + wp.getY() + ", " + wp.getZ());
                        }
                    }
                }
                default -> System.out.println(HELP);
            }
        } catch (RuntimeException e) {
            System.out.println("Could not do that: " + e);
        }
    }

    private static void print(String title, class_332 drawn) {
        System.out.println("--- " + title + " ---");
        for (class_332.DrawnText t : drawn.texts) System.out.println("  (" + t.x() + ", " + t.y() + ") " + Game.plain(t.text()));
        System.out.println("  " + drawn.fills.size() + " fills");
    }
}
