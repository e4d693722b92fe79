// Stand-in for Xaero's Minimap processor: the zoom, the private fair-play flag, a private modMain
// whose settings answer lock-north, and the enlarged-map state.
package xaero.common.minimap;

public class MinimapProcessor {
    private final double zoom;
    private final boolean enlarged;
    private final ModMain modMain;
    private boolean fairPlayOnlyMessageReceived;

    public MinimapProcessor(double zoom, boolean lockNorth, boolean enlarged) {
        this.zoom = zoom;
        this.enlarged = enlarged;
        this.modMain = new ModMain(new Settings(lockNorth));
    }

    public double getMinimapZoom() {
        return zoom;
    }

    public boolean isEnlargedMap() {
        return enlarged;
    }

    /** Runs each client tick; the mixin marks the fair-play flag here. */
    public void onClientTick() {
    }

    public record ModMain(Settings getSettings) { }

    public record Settings(boolean getLockNorth) { }
}
