/*
 * Tracks one short-lived ping marker and a list of town-attack flags, and mirrors each as a
 * waypoint in the minimap's current waypoint set. The register methods parse coordinate strings,
 * update latestPing or ACTIVE_FLAGS, and add, replace or remove waypoints. Ping waypoints are
 * found again by their name and flag waypoints by exact block coordinates. tickPings counts ping
 * durations at 20 per second, so it is meant to run once per tick, and tickExpirations drops
 * captured flags after the configured age. clearAllFlags resets both kinds of state.
 */
package com.ixlator.crusalis_utils.client.ping;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;

import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.config.Config;

import xaero.common.minimap.waypoints.Waypoint;
import xaero.hud.minimap.BuiltInHudModules;
import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.minimap.waypoint.set.WaypointSet;

public class FlagTracker {
    /**
     * Flags from attacks and captures, each kept until a defeat at its coordinates, expiry after
     * capture, or clearAllFlags; the copy-on-write list lets the loops here iterate a snapshot
     * while other calls add or remove.
     */
    public static final List<Flag> ACTIVE_FLAGS = new CopyOnWriteArrayList<>();
    /**
     * The only ping tracked; registering a new one removes the previous one's waypoint first, so
     * at most one ping marker is live.
     */
    public static Marker latestPing = null;

    public static class Marker {
        public double x, y, z;
        public int ticksRemaining;
        public int colorIndex;
        public int totalTicks;
        public String sender;

        public Marker(String sender, double x, double y, double z) {
            // Starts at 11 to match the color registerPing gives the first waypoint, so the first
            // blink in tickPings switches it to 5.
            this.colorIndex = 11;
            this.sender = sender;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    // Adjectives and nouns combined into flag names.
    // Example: "Crimson Falcon", "Shadow Raven"
    private static final String[] ADJECTIVES = {"Crimson", "Shadow", "Iron", "Swift", "Brave", "Silent", "Fierce", "Golden", "Dark", "Storm", "Frost", "Blazing", "Ashen", "Savage", "Ghostly", "Phantom", "Raging", "Steel", "Thunder", "Viper", "Toxic", "Void", "Astral", "Solar", "Lunar", "Ebon", "Shattered", "Dread", "Wild", "Prime", "Apex", "Omega"};
    private static final String[] NOUNS = {"Falcon", "Raven", "Wolf", "Tiger", "Viper", "Ghost", "Titan", "Specter", "Dragon", "Phoenix", "Knight", "Rogue", "Reaper", "Stalker", "Sentinel", "Guardian", "Warden", "Hunter", "Cobra", "Panther", "Bear", "Shark", "Demon", "Goliath", "Nomad", "Valkyrie", "Spartan", "Corsair", "Titan", "Beast"};

    private static String generateName(int x, int y, int z) {
        // Deterministic hash ensuring the same coords always get the same name
        long hash = Objects.hash(x, y, z);
        // Objects.hash yields an int, and widening it to long before Math.abs keeps the result
        // non-negative even for the smallest int. Example: hash 100 gives adjective index 100 % 32
        // = 4 ("Brave") and noun index (100 / 32 = 3) % 30 = 3 ("Tiger").
        int adjIndex = (int) (Math.abs(hash) % ADJECTIVES.length);
        int nounIndex = (int) (Math.abs(hash / ADJECTIVES.length) % NOUNS.length);

        return ADJECTIVES[adjIndex] + " " + NOUNS[nounIndex];
    }

    public static Marker getLatestPing() {
        return latestPing;
    }


    /**
     * The coordinates are parsed as doubles; a malformed string throws NumberFormatException out
     * of this method before any state changes.
     */
    public static void registerPing(String sender, String xStr, String yStr, String zStr, int seconds) {
        double x = Double.parseDouble(xStr);
        double y = Double.parseDouble(yStr);
        double z = Double.parseDouble(zStr);

        // Toggle: If used again to exact same location while active, remove it.
        if (latestPing != null && latestPing.ticksRemaining > 0 &&
                latestPing.x == x && latestPing.y == y && latestPing.z == z) {

            // Repeating the same coordinates while the ping is still counting down acts as an off
            // switch rather than restarting it.
            removePing(latestPing.sender);
            latestPing = null;

            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§7[!] Ping Removed"), true);
            }
            return;
        }

        // One second is 20 ticks, so 5 seconds gives 100; zero or a negative value falls back to
        // 1200 ticks (60 seconds).
        int durationTicks = seconds > 0 ? (seconds * 20) : 60 * 20;

        // Clean up old ping if it's moved to a new location
        if (latestPing != null) removePing(latestPing.sender);

        // The old ping's waypoint is removed by its own sender name even when the new sender
        // differs, so only one ping waypoint from this tracker remains.
        latestPing = new Marker(sender, x, y, z);
        latestPing.ticksRemaining = durationTicks;
        latestPing.totalTicks = durationTicks;

        // Coordinates are truncated toward zero for the waypoint, so x = -3.7 lands on -3, while
        // the marker keeps the exact doubles used by the toggle check.
        addPingWaypoint((int) x, (int) y, (int) z, sender, 11);
    }


    /**
     * The decrement comes before the checks, so ticksPassed is at least 1. With 1200 ticks the
     * color flips at ticksPassed 10, 20, 30, 40 and 50 (to 5, 11, 5, 11, 5) and is set to 5 at 60.
     * A ping of 60 ticks or fewer expires before that final step.
     */
    public static void tickPings() {
        if (latestPing != null) {
            latestPing.ticksRemaining--;

            if (latestPing.ticksRemaining <= 0) {
                removePing(latestPing.sender);
                latestPing = null;
            } else {
                // Elapsed time is measured against this ping's own duration, as registerPing set it.
                int ticksPassed = latestPing.totalTicks - latestPing.ticksRemaining;

                // Blink during the first 3 seconds, then settle on color 5
                if (ticksPassed >= 60) {
                    // Only the tick where exactly 60 ticks have passed rewrites the waypoint;
                    // later ticks leave it alone until expiry.
                    if (ticksPassed == 60) {
                        replacePingWaypoint((int)latestPing.x, (int)latestPing.y, (int)latestPing.z, latestPing.sender, 5);
                    }
                }
                else if (ticksPassed % 10 == 0) {
                    // Toggle current color between 11 and 5
                    latestPing.colorIndex = (latestPing.colorIndex == 5) ? 11 : 5;
                    // Each flip deletes every waypoint named for this sender and adds a new one
                    // with the new color.
                    replacePingWaypoint((int)latestPing.x, (int)latestPing.y, (int)latestPing.z, latestPing.sender, latestPing.colorIndex);
                }
            }
        }
    }
    /**
     * Returns before recording anything when field_1724 is null. Coordinates must be plain
     * integers: surrounding spaces make parseInt throw, and nothing here catches it.
     */
    public static void registerAttack(String attacker, String townName, String xStr, String yStr, String zStr) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        int x = Integer.parseInt(xStr);
        int y = Integer.parseInt(yStr);
        int z = Integer.parseInt(zStr);

        for (Flag flag : ACTIVE_FLAGS) {
            // A known flag at this location turns the report into a no-op, so repeated reports of
            // one attack give one flag, one waypoint and one alert.
            if (flag.matchesLocation(x, y, z)) return;
        }

        String flagName = generateName(x, y, z); // Generate consistent name
        // The flag is recorded whatever the alert settings, so capture and defeat handling still
        // see it when no waypoint was drawn.
        ACTIVE_FLAGS.add(new Flag(attacker, townName, flagName, x, y, z));

        Config config = ConfigManager.getConfig();
        // Town names are lowercased before the lookup, so alertTowns only matches entries stored
        // in lower case.
        boolean isTargetedTown = config.alertTowns.contains(townName.toLowerCase());

        if (config.showAlerts && (config.showAllFlagWaypoints || isTargetedTown)) {
            addFlagWaypoint(x, y, z, flagName);
            client.field_1724.method_7353(class_2561.method_43470("§c[!] §e" + townName + " §7under attack (" + flagName + ") by §c" + attacker + "!"), false);
            if (config.playFlagNoises) client.field_1724.method_5783(class_3417.field_14627, 1.0F, 1.0F);
        }
    }

    /**
     * Trims each coordinate before parsing. Removes every matching flag, then every waypoint at
     * exactly these block coordinates whatever its name, including one from a ping or
     * createWaypointPublic.
     */
    public static void registerDefeat(String xStr, String yStr, String zStr) {
        int x = Integer.parseInt(xStr.trim());
        int y = Integer.parseInt(yStr.trim());
        int z = Integer.parseInt(zStr.trim());

        ACTIVE_FLAGS.removeIf(flag -> flag.matchesLocation(x, y, z));
        removeWaypointsAt(x, y, z);
    }

    public static void registerCapture(String attacker, String townName, String chunkXStr, String chunkZStr) {
        // Parse failures and any other exception are printed and the call does nothing else. The
        // chunk-captured message is sent regardless of alert settings.
        try {
            int chunkX = Integer.parseInt(chunkXStr);
            int chunkZ = Integer.parseInt(chunkZStr);
            long now = System.currentTimeMillis();
            String flagName = "Unknown";
            boolean flagFound = false;

            // Check town alert settings
            Config config = ConfigManager.getConfig();
            boolean isTargetedTown = townName != null && config.alertTowns.contains(townName.toLowerCase());
            boolean shouldAlert = config.showAlerts && (config.showAllFlagWaypoints || isTargetedTown);

            for (Flag flag : ACTIVE_FLAGS) {
                // floorDiv keeps negative positions in the right chunk: x = -1 gives chunk -1 and
                // x = 31 gives chunk 1, where plain division would give 0 for x = -1.
                int flagChunkX = Math.floorDiv(flag.x, 16);
                int flagChunkZ = Math.floorDiv(flag.z, 16);

                // Only the first uncaptured flag in the chunk is marked. Flags already captured
                // are skipped, so a chunk holding only those falls through to the fallback below.
                if (flagChunkX == chunkX && flagChunkZ == chunkZ && !flag.isCaptured) {
                    flag.isCaptured = true;
                    flag.captureTimestamp = now;
                    flagName = flag.name;
                    flagFound = true;

                    if (shouldAlert) {
                        replaceCapturedWaypoint(flag.x, flag.y, flag.z, flag.town, flag.name);
                    }
                    break;
                }
            }

            if (!flagFound) {
                // With no flag found, a captured flag is made at the chunk centre at height 64,
                // and its name is hashed from those centre coordinates; chunkX = 2 gives centerX
                // 40 and chunkX = -1 gives -8.
                int centerX = chunkX * 16 + 8;
                int centerY = 64;
                int centerZ = chunkZ * 16 + 8;
                flagName = generateName(centerX, centerY, centerZ);

                Flag capturedFlag = new Flag(
                        attacker != null ? attacker : "Unknown",
                        townName != null ? townName : "Unknown",
                        flagName, centerX, centerY, centerZ
                );
                capturedFlag.isCaptured = true;
                capturedFlag.captureTimestamp = now;
                // Added even when no waypoint is shown, so tickExpirations later removes it after
                // the configured age.
                ACTIVE_FLAGS.add(capturedFlag);

                if (shouldAlert) {
                    addCapturedWaypoint(centerX, centerY, centerZ, capturedFlag.town, capturedFlag.name);
                }
            }

            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§e[Crusalis Utils]§7 Chunk captured: " + flagName), false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uncaptured flags never expire here. Minutes convert to milliseconds, so 10 gives 600000, and
     * a setting of 0 removes every captured flag on the next call.
     */
    public static void tickExpirations() {
        long now = System.currentTimeMillis();
        long maxAgeMs = ConfigManager.getConfig().capturedExpireMinutes * 60000L;

        // Expired flags are gathered first, and the removals and waypoint deletions run only after
        // the scan finishes.
        List<Flag> toRemove = new ArrayList<>();

        for (Flag flag : ACTIVE_FLAGS) {
            if (flag.isCaptured && (now - flag.captureTimestamp) >= maxAgeMs) {
                toRemove.add(flag);
            }
        }

        for (Flag expiredFlag : toRemove) {
            ACTIVE_FLAGS.remove(expiredFlag);
            removeWaypointsAt(expiredFlag.x, expiredFlag.y, expiredFlag.z);
        }
    }

    public static void clearAllFlags() {
        class_310 client = class_310.method_1551();
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                WaypointSet waypointSet = minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet();
                List<Waypoint> toRemove = new ArrayList<>();
                for (Object obj : waypointSet.getWaypoints()) {
                    // Matches by name text: " - " covers both flag and captured waypoint names and
                    // "'s Ping" covers ping waypoints, so any other waypoint whose name contains
                    // either text is deleted too.
                    if (obj instanceof Waypoint w && w.getName() != null && (w.getName().contains(" - ") || w.getName().contains("'s Ping"))) {
                        toRemove.add(w);
                    }
                }
                for (Waypoint w : toRemove) waypointSet.remove(w);
            }
        } catch (Exception e) { e.printStackTrace(); }

        // The tracked state is cleared even when waypoint removal failed or no minimap session
        // exists.
        ACTIVE_FLAGS.clear();
        latestPing = null;

        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470("§e[Crusalis Utils] All active flags and waypoints cleared!"), false);
    }

    // --- Ping Waypoint Helpers ---
    private static void addPingWaypoint(int x, int y, int z, String sender, int color) {
        try {
            // Like every waypoint helper here, this silently does nothing when the current session
            // is not a MinimapSession, and it prints any exception rather than passing it on.
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                // This name is the key that removePing and clearAllFlags search for, so changing
                // its suffix stops pings from being removed.
                Waypoint wp = new Waypoint(x, y, z, sender + "'s Ping", "P", color, 0);
                minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet().add(wp);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static void replacePingWaypoint(int x, int y, int z, String sender, int color) {
        removePing(sender); // Wipe old ping with same sender name
        addPingWaypoint(x, y, z, sender, color);
    }

    private static void removePing(String sender) {
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                WaypointSet waypointSet = minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet();
                List<Waypoint> toRemove = new ArrayList<>();
                // Exact name match, so every waypoint carrying this sender's ping name is removed
                // at once, whatever its position or color.
                String targetName = sender + "'s Ping";
                for (Object obj : waypointSet.getWaypoints()) {
                    if (obj instanceof Waypoint w && w.getName() != null && w.getName().equals(targetName)) toRemove.add(w);
                }
                for (Waypoint w : toRemove) waypointSet.remove(w);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // --- Flag Waypoint Helpers ---
    private static void addFlagWaypoint(int x, int y, int z, String flagName) {
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                // The "Flag - " prefix contains " - ", which is what lets clearAllFlags find these
                // waypoints.
                Waypoint wp = new Waypoint(x, y, z, "Flag - " + flagName, "F", 4, 0);
                minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet().add(wp);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static void addCapturedWaypoint(int x, int y, int z, String town, String flagName) {
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                // Captured names also contain " - " for clearAllFlags; the town is "Unknown" when
                // registerCapture got a null town for a new flag.
                String wpName = town + " - " + flagName + " (Captured)";
                Waypoint wp = new Waypoint(x, y, z, wpName, "F", 1, 0);
                minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet().add(wp);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    // Replaces any waypoint at the flag's position with its captured marker
    private static void replaceCapturedWaypoint(int x, int y, int z, String town, String flagName) {
        // The attack waypoint is cleared by position because its name differs from the captured
        // one.
        removeWaypointsAt(x, y, z);
        addCapturedWaypoint(x, y, z, town, flagName);
    }

    private static void removeWaypointsAt(int targetX, int targetY, int targetZ) {
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                WaypointSet waypointSet = minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet();
                List<Waypoint> toRemove = new ArrayList<>();
                for (Object obj : waypointSet.getWaypoints()) {
                    // Exact integer match on all three axes, so a waypoint one block off is kept.
                    if (obj instanceof Waypoint w && w.getX() == targetX && w.getY() == targetY && w.getZ() == targetZ) toRemove.add(w);
                }
                for (Waypoint w : toRemove) waypointSet.remove(w);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void createWaypointPublic(int x, int y, int z, String name) {
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                // Neither ACTIVE_FLAGS nor latestPing tracks this waypoint, so only a
                // position-based removal at the same spot or clearAllFlags (when the name contains
                // its texts) deletes it.
                Waypoint wp = new Waypoint(x, y, z, name, "C", 2, 0);
                minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet().add(wp);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static List<Waypoint> getAllWaypoints() {
        // A new list on each call; it is empty when there is no minimap session or reading fails.
        List<Waypoint> result = new ArrayList<>();
        try {
            if (BuiltInHudModules.MINIMAP.getCurrentSession() instanceof MinimapSession minimapSession) {
                WaypointSet waypointSet = minimapSession.getWorldManager().getCurrentWorld().getCurrentWaypointSet();
                for (Object obj : waypointSet.getWaypoints()) {
                    if (obj instanceof Waypoint w) result.add(w);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        return result;
    }

}
