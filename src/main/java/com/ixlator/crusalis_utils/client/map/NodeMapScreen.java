/*
 * Draws a pannable, zoomable top-down map in which world X runs across and world Z runs down, with
 * the view held as a world centre and a pixels-per-block scale. Each frame, render polls the mouse
 * buttons itself to drive dragging and a right-click ping menu. It then paints the background,
 * TownMapData layers, optional capture-path lines and core chunks, active flags from FlagTracker,
 * the player marker, widgets, hover coordinates, the attack list, a hover tooltip and finally the
 * ping menu. Scrolling changes the scale, and the top-row buttons flip config flags that render
 * rereads every frame.
 */
package com.ixlator.crusalis_utils.client.map;

import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.Flag;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;
import com.ixlator.crusalis_utils.client.ping.PingClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

public class NodeMapScreen extends class_437 {
    private final class_437 parentScreen;

    /**
     * World point shown at the screen centre; every world-to-screen step uses screen = size / 2 +
     * (world - centre) * scale, and every screen-to-world step uses the inverse, world = centre +
     * (screen - size / 2) / scale.
     */
    private double centerX = 0;
    private double centerZ = 0;

    // Zoom level: 0.5 is default.
    private double scale = 0.5;

    /**
     * The anchor is the last mouse position already applied, not the press position, so each frame
     * pans only by the new movement.
     */
    private boolean dragging = false;
    private double dragStartX = 0;
    private double dragStartY = 0;

    // Pinging State Variables
    private boolean pingMenuOpen = false;
    /**
     * Where the menu is drawn in pixels and the world point it will ping; both are fixed at the
     * right-click and stay unchanged until the next one.
     */
    private int pingScreenX = 0;
    private int pingScreenY = 0;
    private double pingWorldX = 0;
    private double pingWorldZ = 0;
    /**
     * Parallel arrays: label i names duration i, and both are walked using the durations' length,
     * so they must stay the same length.
     */
    private final int[] PING_DURATIONS = {10, 30, 60, 300, 600};
    private final String[] PING_LABELS = {"Ping (10s)", "Ping (30s)", "Ping (60s)", "Ping (5m)", "Ping (10m)"};
    /**
     * Button states from the previous frame, compared with the current ones so that actions fire
     * only on the frame a press begins.
     */
    private boolean wasRightDown = false;
    private boolean wasLeftDown = false;

    // Pre-allocated reusable set for path overlay
    private final Set<Long> capPathKeys = new HashSet<>();

    public NodeMapScreen(class_437 parentScreen) {
        super(class_2561.method_43470("Node Map"));
        this.parentScreen = parentScreen;
    }

    /**
     * Packs the low 16 bits of four coordinates into one long, x1 highest, so values equal modulo
     * 65536 give the same bits (x1 = -1 and x1 = 65535 match). Order matters, which is why both
     * directions of an edge are stored.
     */
    private static long packEdgeKey(int x1, int z1, int x2, int z2) {
        return ((long)(x1 & 0xFFFF) << 48) | ((long)(z1 & 0xFFFF) << 32) | ((long)(x2 & 0xFFFF) << 16) | (long)(z2 & 0xFFFF);
    }

    @Override
    protected void method_25426() {
        // Centres on the player's position each time setup runs; without a player, the previous
        // centre (initially 0, 0) is kept.
        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            this.centerX = this.field_22787.field_1724.method_23317();
            this.centerZ = this.field_22787.field_1724.method_23321();
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), btn -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(parentScreen);
            }
        }).method_46434(10, 10, 50, 20).method_46431());

        // Flips and persists the setting; render reads it from the config every frame, so the
        // change shows at once.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Toggle Cap Lines"), btn -> {
            Config config = ConfigManager.getConfig();
            config.showNodeMapCapLines = !config.showNodeMapCapLines;
            ConfigManager.saveConfig();
        }).method_46434(65, 10, 110, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Refresh Map"), btn -> {
            if (this.field_22787 != null && this.field_22787.field_1724 != null) {
                this.field_22787.field_1724.method_7353(class_2561.method_43470("§e[Crusalis Utils] Refreshing map data from server..."), false);
            }
            // The fetch is requested even when there is no player to show the notice to.
            TownMapData.forceFetchMapData();
        }).method_46434(180, 10, 80, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Toggle Attacks"), btn -> {
            Config config = ConfigManager.getConfig();
            config.showActiveFlagsOnMap = !config.showActiveFlagsOnMap;
            ConfigManager.saveConfig();
        }).method_46434(265, 10, 100, 20).method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (this.field_22787 != null) {
            // Buttons are read straight from the window handle each frame rather than through
            // click events, and the was-down fields turn the held state into a press edge.
            long window = this.field_22787.method_22683().method_4490();
            boolean leftDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
            boolean currentRightDown = GLFW.glfwGetMouseButton(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;

            // Converts the cursor to world space: with width 800, mouseX 500, centreX 100 and
            // scale 0.5, this gives 100 + 100 / 0.5 = 300.
            if (currentRightDown && !wasRightDown) {
                pingWorldX = centerX + (mouseX - this.field_22789 / 2.0) / scale;
                pingWorldZ = centerZ + (mouseY - this.field_22790 / 2.0) / scale;
                pingScreenX = mouseX;
                pingScreenY = mouseY;
                pingMenuOpen = true;
            }
            wasRightDown = currentRightDown;

            if (leftDown && !wasLeftDown) {
                if (pingMenuOpen) {
                    int menuWidth = 80;
                    // Five rows of 15 pixels plus 5 gives 80, the same size used when drawing the
                    // menu.
                    int menuHeight = PING_DURATIONS.length * 15 + 5;
                    if (mouseX >= pingScreenX && mouseX <= pingScreenX + menuWidth && mouseY >= pingScreenY && mouseY <= pingScreenY + menuHeight) {
                        // Rows start 2 pixels below the top: mouseY = pingScreenY + 33 gives 31 /
                        // 15 = 2, the 60-second entry. Division truncates toward zero, so the top
                        // 2 pixels also fall in row 0, and the bottom edge at +80 gives 5, which
                        // the bound check rejects.
                        int clickedIndex = (mouseY - pingScreenY - 2) / 15;
                        if (clickedIndex >= 0 && clickedIndex < PING_DURATIONS.length) {
                            PingClient.sendMapPing(pingWorldX, pingWorldZ, PING_DURATIONS[clickedIndex]);
                            if (this.field_22787.field_1724 != null) {
                                this.field_22787.field_1724.method_7353(class_2561.method_43470("§a[!] Sent map ping at X: " + (int)pingWorldX + " Z: " + (int)pingWorldZ), false);
                            }
                        }
                    }
                    // Any left press closes the menu, inside or outside it; because this runs
                    // before the drag check below, the same press also starts a drag.
                    pingMenuOpen = false;
                }
            }
            wasLeftDown = leftDown;

            // Pans only while the menu is closed. The pixel delta is divided by scale and
            // subtracted so the map follows the cursor; 20 pixels at scale 0.5 moves the centre 40
            // blocks.
            if (leftDown && !pingMenuOpen) {
                if (!dragging) {
                    dragging = true;
                    dragStartX = mouseX;
                    dragStartY = mouseY;
                } else {
                    double dx = mouseX - dragStartX;
                    double dy = mouseY - dragStartY;
                    if (dx != 0.0 || dy != 0.0) {
                        centerX -= dx / scale;
                        centerZ -= dy / scale;
                        dragStartX = mouseX;
                        dragStartY = mouseY;
                    }
                }
            } else {
                dragging = false;
            }
        }

        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF222222);

        String playerName = (this.field_22787 != null && this.field_22787.field_1724 != null) ? this.field_22787.field_1724.method_5477().getString() : null;
        // Borders, capture lines and core chunks are drawn only at scale 0.35 or above; further
        // out, only the base rectangles, flags, city markers and player remain.
        int detailLevel = scale >= 0.35 ? 1 : 0;

        // This is the visible world rectangle used to cull everything below; width 800 at scale
        // 0.5 spans 800 blocks on each side of the centre.
        double viewHalfW = (this.field_22789 / 2.0) / scale;
        double viewHalfH = (this.field_22790 / 2.0) / scale;
        double minX = centerX - viewHalfW;
        double maxX = centerX + viewHalfW;
        double minZ = centerZ - viewHalfH;
        double maxZ = centerZ + viewHalfH;

        TownMapData.renderWorldMapRectangles(context, centerX, centerZ, scale, this.field_22789, this.field_22790, playerName);

        if (detailLevel != 0) {
            TownMapData.renderTerritoryBorders(context, centerX, centerZ, scale, this.field_22789, this.field_22790);
            TownMapData.renderTownBorders(context, centerX, centerZ, scale, this.field_22789, this.field_22790);

            if (ConfigManager.getConfig().showNodeMapCapLines) {
                // Rebuilt each frame from only the visible capture edges, so the red pass below
                // can tell which town edges coincide with them.
                capPathKeys.clear();
                List<TownMapData.BorderSegment> captureEdges = TownMapData.getCapturePathEdges();
                for (TownMapData.BorderSegment edge : captureEdges) {
                    // Bounding-box cull: skips an edge whose span lies wholly outside the view on
                    // either axis.
                    if (Math.max(edge.x1, edge.x2) < minX || Math.min(edge.x1, edge.x2) > maxX ||
                            Math.max(edge.z1, edge.z2) < minZ || Math.min(edge.z1, edge.z2) > maxZ) continue;

                    int lx1 = (int)edge.x1, lz1 = (int)edge.z1;
                    int lx2 = (int)edge.x2, lz2 = (int)edge.z2;
                    // Both orderings are stored so the later lookup matches whichever end an edge
                    // lists first; keys use truncated ints, so edges match only after truncation.
                    capPathKeys.add(packEdgeKey(lx1, lz1, lx2, lz2));
                    capPathKeys.add(packEdgeKey(lx2, lz2, lx1, lz1));

                    double sx1 = this.field_22789 / 2.0 + (edge.x1 - centerX) * scale;
                    double sz1 = this.field_22790 / 2.0 + (edge.z1 - centerZ) * scale;
                    double sx2 = this.field_22789 / 2.0 + (edge.x2 - centerX) * scale;
                    double sz2 = this.field_22790 / 2.0 + (edge.z2 - centerZ) * scale;
                    int c = 0xFFFFFF00;
                    // Draws a horizontal bar when the screen extent is wider than tall, else a
                    // vertical one, 2 pixels thick; the row or column comes from the first
                    // endpoint alone.
                    if (Math.abs(sx1 - sx2) > Math.abs(sz1 - sz2)) {
                        int row = (int)sz1;
                        context.method_25294((int)Math.min(sx1, sx2), row - 1, (int)Math.max(sx1, sx2), row + 1, c);
                    } else {
                        int col = (int)sx1;
                        context.method_25294(col - 1, (int)Math.min(sz1, sz2), col + 1, (int)Math.max(sz1, sz2), c);
                    }
                }

                for (TownMapData.BorderSegment edge : TownMapData.getTownCapturePathEdges()) {
                    if (Math.max(edge.x1, edge.x2) < minX || Math.min(edge.x1, edge.x2) > maxX ||
                            Math.max(edge.z1, edge.z2) < minZ || Math.min(edge.z1, edge.z2) > maxZ) continue;

                    double sx1 = this.field_22789 / 2.0 + (edge.x1 - centerX) * scale;
                    double sz1 = this.field_22790 / 2.0 + (edge.z1 - centerZ) * scale;
                    double sx2 = this.field_22789 / 2.0 + (edge.x2 - centerX) * scale;
                    double sz2 = this.field_22790 / 2.0 + (edge.z2 - centerZ) * scale;

                    int lx1 = (int)edge.x1, lz1 = (int)edge.z1;
                    int lx2 = (int)edge.x2, lz2 = (int)edge.z2;
                    // One ordering is enough because both were stored in the yellow pass.
                    boolean isMainPath = capPathKeys.contains(packEdgeKey(lx1, lz1, lx2, lz2));

                    int c = 0xFFFF0033;
                    if (Math.abs(sx1 - sx2) > Math.abs(sz1 - sz2)) {
                        int row = (int)sz1;
                        // An edge shared with a yellow capture edge is drawn beside it (rows +1 to
                        // +5, or columns +1 to +3) rather than over it, so both colours stay
                        // visible; other edges get the same centred 2-pixel bar as the yellow
                        // pass.
                        if (isMainPath) {
                            context.method_25294((int)Math.min(sx1, sx2), row + 1, (int)Math.max(sx1, sx2), row + 5, c);
                        } else {
                            context.method_25294((int)Math.min(sx1, sx2), row - 1, (int)Math.max(sx1, sx2), row + 1, c);
                        }
                    } else {
                        int col = (int)sx1;
                        if (isMainPath) {
                            context.method_25294(col + 1, (int)Math.min(sz1, sz2), col + 3, (int)Math.max(sz1, sz2), c);
                        } else {
                            context.method_25294(col - 1, (int)Math.min(sz1, sz2), col + 1, (int)Math.max(sz1, sz2), c);
                        }
                    }
                }
            }

            Map<String, TownMapData.Territory> cache = TownMapData.getTerritoryDataCache();
            for (TownMapData.Territory t : cache.values()) {
                if (!t.hasCore) continue;
                int cx = t.coreX, cz = t.coreZ;
                // Core coordinates are chunk indices; multiplying by 16 gives the chunk's corner
                // in blocks.
                double wx = cx * 16.0;
                double wz = cz * 16.0;

                if (wx + 16.0 < minX || wx > maxX || wz + 16.0 < minZ || wz > maxZ) continue;

                int sx = (int)(this.field_22789 / 2.0 + (wx - centerX) * scale);
                int sz = (int)(this.field_22790 / 2.0 + (wz - centerZ) * scale);

                // Side length in pixels (scale 0.5 gives 8). The frame is 2 pixels on each side,
                // with the side pieces shortened so the corners are not filled twice.
                int size = (int)Math.ceil(16.0 * scale);
                int borderColor = 0xFFFF69B4;
                int borderThickness = 2;
                int coreMarkerColor = 0xFFFF0000;

                context.method_25294(sx, sz, sx + size, sz + borderThickness, borderColor);
                context.method_25294(sx, sz + size - borderThickness, sx + size, sz + size, borderColor);
                context.method_25294(sx, sz + borderThickness, sx + borderThickness, sz + size - borderThickness, borderColor);
                context.method_25294(sx + size - borderThickness, sz + borderThickness, sx + size, sz + size - borderThickness, borderColor);

                int markerThickness = 3;
                // The red inset, 3 pixels in from each edge, appears only when the side exceeds 6,
                // which means above scale 0.375; at side 8 it is a 2 by 2 square.
                if (size > markerThickness * 2) {
                    int mx1 = sx + markerThickness;
                    int mz1 = sz + markerThickness;
                    int mx2 = sx + size - markerThickness;
                    int mz2 = sz + size - markerThickness;
                    context.method_25294(mx1, mz1, mx2, mz2, coreMarkerColor);
                }
            }
        }

        // Active Flag Rendering Logic
        Config config = ConfigManager.getConfig();
        if (config.showActiveFlagsOnMap && !FlagTracker.ACTIVE_FLAGS.isEmpty()) {
            // Pulse value cycling between 0 and 1 over time
            double pulse = (Math.sin(System.currentTimeMillis() / 250.0) + 1.0) / 2.0;
            // The sine over 250 ms units cycles about every 1.57 s. At pulse 0 the fill is alpha
            // 100 and red 150; at pulse 1 it is alpha 200, red 255, and green and blue 50.
            int fillAlpha = (int)(100 + 100 * pulse);
            int red = (int)(150 + 105 * pulse);
            int green = (int)(50 * pulse);
            int blue = (int)(50 * pulse);

            int fillColor = (fillAlpha << 24) | (red << 16) | (green << 8) | blue;
            int borderColor = 0xFFFF3333;
            int borderCap = 0xFFFF0000;

            for (Flag f : FlagTracker.ACTIVE_FLAGS) {
                // Snap the flag position to the corner of its chunk in world coordinates
                double wbx = Math.floorDiv(f.x, 16) * 16.0;
                // floorDiv rounds toward negative infinity, so x = -5 lands on -16 rather than 0.
                double wbz = Math.floorDiv(f.z, 16) * 16.0;

                if (wbx + 16.0 < minX || wbx > maxX || wbz + 16.0 < minZ || wbz > maxZ) continue;

                int sx1 = (int)(this.field_22789 / 2.0 + (wbx - centerX) * scale);
                int sz1 = (int)(this.field_22790 / 2.0 + (wbz - centerZ) * scale);
                // At least 6 pixels so flags stay visible when zoomed far out; at scale 0.1 the
                // chunk itself would be only 2 pixels.
                int pixelSize = (int)Math.max(6, Math.ceil(16.0 * scale));
                int sx2 = sx1 + pixelSize;
                int sz2 = sz1 + pixelSize;

                // Ongoing attacks get the pulsing fill and a 1-pixel border; captured ones get
                // only a solid red outline.
                if (!f.isCaptured) {
                    context.method_25294(sx1, sz1, sx2, sz2, fillColor);
                    context.method_25294(sx1, sz1, sx2, sz1 + 1, borderColor);
                    context.method_25294(sx1, sz2 - 1, sx2, sz2, borderColor);
                    context.method_25294(sx1, sz1, sx1 + 1, sz2, borderColor);
                    context.method_25294(sx2 - 1, sz1, sx2, sz2, borderColor);
                } else {
                    context.method_25294(sx1, sz1, sx2, sz1 + 1, borderCap);
                    context.method_25294(sx1, sz2 - 1, sx2, sz2, borderCap);
                    context.method_25294(sx1, sz1, sx1 + 1, sz2, borderCap);
                    context.method_25294(sx2 - 1, sz1, sx2, sz2, borderCap);
                }
            }
        }

        TownMapData.renderCityMarkers(context, this.field_22793, centerX, centerZ, scale, this.field_22789, this.field_22790);

        if (this.field_22787 != null && this.field_22787.field_1724 != null) {
            double pX = this.field_22787.field_1724.method_23317();
            double pZ = this.field_22787.field_1724.method_23321();

            // The player marker is a 6 by 6 white square with a 4 by 4 red centre, drawn only
            // inside the view rectangle.
            if (pX >= minX && pX <= maxX && pZ >= minZ && pZ <= maxZ) {
                int sx = (int)(this.field_22789 / 2.0 + (pX - centerX) * scale);
                int sz = (int)(this.field_22790 / 2.0 + (pZ - centerZ) * scale);
                context.method_25294(sx - 3, sz - 3, sx + 3, sz + 3, 0xFFFFFFFF);
                context.method_25294(sx - 2, sz - 2, sx + 2, sz + 2, 0xFFFF0000);
            }
        }

        // Widgets are drawn after the map so the buttons stay on top, and before the text, tooltip
        // and menu, which must cover them.
        super.method_25394(context, mouseX, mouseY, delta);

        // The cursor is converted back to world space and floored, so negative positions read
        // correctly (-0.5 shows -1).
        double worldHoverX = centerX + (mouseX - this.field_22789 / 2.0) / scale;
        double worldHoverZ = centerZ + (mouseY - this.field_22790 / 2.0) / scale;
        String coordText = "X: " + (int)Math.floor(worldHoverX) + "  Z: " + (int)Math.floor(worldHoverZ);
        context.method_51433(this.field_22793, coordText, 10, 35, 0xFFFFFFFF, true);

        // Active Attacks List Panel
        if (config.showActiveFlagsOnMap && !FlagTracker.ACTIVE_FLAGS.isEmpty()) {
            // Entries stack downward 12 pixels apart from y 67, below the coordinate line at 35;
            // captured flags get a [Cap] prefix.
            int listY = 55;
            context.method_51433(this.field_22793, "§cChunks Under Attack:", 10, listY, 0xFFFFFF, true);
            listY += 12;
            for (Flag f : FlagTracker.ACTIVE_FLAGS) {
                String txt = "§e" + f.town + " §7(X: " + f.x + ", Z: " + f.z + ")";
                if (f.isCaptured) txt = "§c[Cap] §e" + f.town + " §7(X: " + f.x + ", Z: " + f.z + ")";
                context.method_51433(this.field_22793, txt, 10, listY, 0xFFFFFF, true);
                listY += 12;
            }
        }

        // Lookups are by chunk and floored, so world X -1 falls in chunk -1.
        int cx = (int) Math.floor(worldHoverX / 16.0);
        int cz = (int) Math.floor(worldHoverZ / 16.0);
        String territory = TownMapData.getTerritoryAt(cx, cz);
        String city = TownMapData.getTownAt(cx, cz);

        // The tooltip appears over any chunk with a territory or a town; node name and resources
        // are added only when that territory has cached data.
        if (territory != null || city != null) {
            List<class_2561> tooltip = new ArrayList<>();
            TownMapData.Territory tData = territory != null ? TownMapData.getTerritoryDataCache().get(territory) : null;

            if (city != null) {
                tooltip.add(class_2561.method_43470("§eCity: " + city));
                String nation = TownMapData.getNationForTown(city);
                if (nation != null && !nation.isEmpty()) {
                    tooltip.add(class_2561.method_43470("§6Nation: " + nation));
                }
            } else {
                tooltip.add(class_2561.method_43470("§7Unclaimed"));
            }

            if (tData != null && tData.name != null && !tData.name.isEmpty()) {
                tooltip.add(class_2561.method_43470("§bNode Name: " + tData.name));
            }
            if (tData != null && tData.nodes != null && !tData.nodes.isEmpty()) {
                tooltip.add(class_2561.method_43470("§aResource: " + String.join(", ", tData.nodes)));
            }
            if (territory != null) {
                tooltip.add(class_2561.method_43470("§8Node ID: " + territory));
            }

            context.method_51434(this.field_22793, tooltip, mouseX, mouseY);
        }

        // The menu is drawn last so it covers everything else. Rows are 15 pixels high starting 2
        // below its top, matching the click test, and the hovered row gets a translucent highlight
        // and yellow text.
        if (pingMenuOpen) {
            int menuWidth = 80;
            int menuHeight = PING_DURATIONS.length * 15 + 5;
            context.method_25294(pingScreenX, pingScreenY, pingScreenX + menuWidth, pingScreenY + menuHeight, 0xEE222622);
            int bColor = 0xFF555555;
            context.method_25294(pingScreenX, pingScreenY, pingScreenX + menuWidth, pingScreenY + 1, bColor);
            context.method_25294(pingScreenX, pingScreenY + menuHeight - 1, pingScreenX + menuWidth, pingScreenY + menuHeight, bColor);
            context.method_25294(pingScreenX, pingScreenY, pingScreenX + 1, pingScreenY + menuHeight, bColor);
            context.method_25294(pingScreenX + menuWidth - 1, pingScreenY, pingScreenX + menuWidth, pingScreenY + menuHeight, bColor);

            for (int i = 0; i < PING_DURATIONS.length; i++) {
                int itemY = pingScreenY + 2 + i * 15;
                int textColor = 0xFFFFFFFF;
                if (mouseX >= pingScreenX && mouseX <= pingScreenX + menuWidth && mouseY >= itemY && mouseY < itemY + 15) {
                    context.method_25294(pingScreenX + 1, itemY, pingScreenX + menuWidth - 1, itemY + 15, 0x55FFFFFF);
                    textColor = 0xFFFFFF00;
                }
                context.method_51433(this.field_22793, PING_LABELS[i], pingScreenX + 5, itemY + 4, textColor, true);
            }
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each scroll unit multiplies the scale by 1.15, clamped to 0.05 through 10; one notch up
        // from 0.5 gives 0.575, one down about 0.435. The view centre stays fixed, not the point
        // under the cursor. Vertical scrolls are consumed; horizontal-only ones fall through.
        if (verticalAmount != 0.0) {
            double zoomFactor = 1.15;
            scale *= Math.pow(zoomFactor, verticalAmount);
            scale = Math.max(0.05, Math.min(scale, 10.0));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public void method_25419() {
        // Closing returns to the screen that opened the map.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parentScreen);
        }
    }
}
