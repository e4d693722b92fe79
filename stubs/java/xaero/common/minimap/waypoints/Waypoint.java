// Stand-in for Xaero's Minimap waypoint.
package xaero.common.minimap.waypoints;

public class Waypoint {
    private final int x, y, z;
    private final String name;
    private final String initials;
    public final int color;

    /**
     * The type argument is dropped here, whereas Xaero's waypoint keeps it.
     */
    public Waypoint(int x, int y, int z, String name, String initials, int color, int type) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.name = name;
        this.initials = initials;
        this.color = color;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String getName() {
        return name;
    }

    public String getInitials() {
        return initials;
    }
}
