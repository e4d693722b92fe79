// Stand-in for Xaero's Minimap waypoint set: a list of waypoints.
package xaero.hud.minimap.waypoint.set;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xaero.common.minimap.waypoints.Waypoint;

public class WaypointSet {
    private final List<Waypoint> list = new CopyOnWriteArrayList<>();

    public void add(Waypoint waypoint) {
        list.add(waypoint);
    }

    public void remove(Waypoint waypoint) {
        list.remove(waypoint);
    }

    public List<Waypoint> getWaypoints() {
        return list;
    }
}
