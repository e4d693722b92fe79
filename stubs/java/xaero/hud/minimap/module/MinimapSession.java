// Stand-in for Xaero's Minimap session: its processor and a world manager with one current world
// holding one current waypoint set.
package xaero.hud.minimap.module;

import xaero.common.minimap.MinimapProcessor;
import xaero.hud.minimap.waypoint.set.WaypointSet;

public class MinimapSession {
    private final MinimapProcessor processor;
    private final WorldManager worldManager = new WorldManager();

    public MinimapSession(MinimapProcessor processor) {
        this.processor = processor;
    }

    public MinimapProcessor getProcessor() {
        return processor;
    }

    public WorldManager getWorldManager() {
        return worldManager;
    }

    public static class WorldManager {
        private final World world = new World();

        public World getCurrentWorld() {
            return world;
        }
    }

    public static class World {
        private final WaypointSet waypoints = new WaypointSet();

        public WaypointSet getCurrentWaypointSet() {
            return waypoints;
        }
    }
}
