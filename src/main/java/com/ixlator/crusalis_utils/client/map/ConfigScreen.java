/*
 * Runs a tabbed settings and data screen: the constructor copies config values into fields, the
 * config-tab buttons change only those copies, and saveAndClose writes every copy back, saves, and
 * returns to the parent screen. Each rebuild goes through method_25426, which adds the tab bar and
 * then calls one build method for the current tab. The build methods add buttons and text fields
 * per list row, while method_25394 and renderTabContent draw that row's text on every frame.
 * pageIndex is shared by all tabs: addPageButtons, paginate and the page label all turn it into
 * 10-item slices, and setTab and the kill filter reset it to 0. Actions such as sharing, removing,
 * relations, colour overrides and Clear All take effect at once through PingClient or FlagTracker,
 * not on save.
 */
package com.ixlator.crusalis_utils.client.map;

import com.ixlator.crusalis_utils.client.Crusalis_utilsClient;
import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;
import com.ixlator.crusalis_utils.client.ping.PingClient;
import com.ixlator.crusalis_utils.client.ping.PlayerStats;
import com.ixlator.crusalis_utils.client.ping.SharedState;

import java.time.Duration;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import xaero.common.minimap.waypoints.Waypoint;

/**
 * Holds unsaved copies of config settings plus the current tab, kill filter and page. A button
 * that changes data reruns method_25426 so the rows and paging match the new state.
 */
public class ConfigScreen extends class_437 {
    /**
     * Kill-tab filter, one of "ALL", "ENEMIES" or "ALLIES". It cycles in that order and survives
     * tab switches, but a filter change resets the page.
     */
    private String filter = "ALL";
    private final class_437 parent;
    /**
     * Chooses which build method method_25426 calls and what renderTabContent draws. ADMIN_COLORS
     * and RELATIONSHIPS are reached only through the admin buttons on the config tab.
     */
    private Tab currentTab = Tab.FACTORIES;
    /**
     * Built only by buildConfigTab. They are null until the config tab has been shown once, and
     * saveAndClose reads their text.
     */
    private class_342 townsField, authKeyField;
    private boolean playFlagNoises, showAlerts;
    private String hudPosition;
    private int capturedExpireMinutes;
    private boolean showMinimapOverlay, showMinimapCapLines, showAllFlagWaypoints;
    private float flagHudScale, flagHudOpacity, pingHudScale, pingHudOpacity;
    private float flagBgOpacity, pingBgOpacity;
    private int pingDurationSeconds;
    private String pingHudPosition;
    /**
     * Zero-based page within the current tab's list. Only setTab, the kill filter and the
     * Prev/Next buttons change it, so it can point past the end if a list shrinks; paginate
     * handles that case.
     */
    private int pageIndex = 0;
    /**
     * Rows per page. The build methods space rows 28 pixels apart from y 50, so the tenth row sits
     * at 50 + 9*28 = 302.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * The order here is the cycle order for both cycleHudPosition and cyclePingPosition, and index
     * 0 is where an unknown value restarts.
     */
    private static final String[] HUD_POSITIONS = {
        "TOP_MIDDLE", "TOP_LEFT", "TOP_RIGHT",
        "MIDDLE_LEFT", "MIDDLE_RIGHT",
        "BOTTOM_LEFT", "BOTTOM_RIGHT",
        "HIDDEN"
    };

    /**
     * Choices for the capture-expiry setting, in minutes. 0 is shown as "Immediate", and each
     * click moves to the next entry.
     */
    private static final int[] CAP_EXPIRE_OPTIONS = {0, 5, 10, 15, 30, 60};

    private enum Tab {
        FACTORIES, SHARE_WPS, SHARED_WPS, CONFIG, ADMIN_COLORS, RELATIONSHIPS, KILLS
    }

    /**
     * Copies the stored values with fallbacks so the cyclers and labels start from usable values.
     * A null position becomes MIDDLE_LEFT or MIDDLE_RIGHT, a scale or opacity of 0 or less becomes
     * 1.0, a ping time of 0 or less becomes 60, and a negative background opacity becomes 0.75
     * while 0 is kept. capturedExpireMinutes is copied as is.
     */
    public ConfigScreen(class_437 parent) {
        super(class_2561.method_43470("Crusalis Utils"));
        this.parent = parent;
        
        Config config = ConfigManager.getConfig();
        this.playFlagNoises = config.playFlagNoises;
        this.showAlerts = config.showAlerts;
        // hudPosition must be non-null here, because hudPositionLabel switches on it and a switch
        // on a null String throws.
        this.hudPosition = config.hudPosition != null ? config.hudPosition : "MIDDLE_LEFT";
        this.capturedExpireMinutes = config.capturedExpireMinutes;
        this.flagHudScale = config.flagHudScale > 0F ? config.flagHudScale : 1.0F;
        this.flagHudOpacity = config.flagHudOpacity > 0F ? config.flagHudOpacity : 1.0F;
        this.pingHudScale = config.pingHudScale > 0F ? config.pingHudScale : 1.0F;
        this.pingHudOpacity = config.pingHudOpacity > 0F ? config.pingHudOpacity : 1.0F;
        this.pingDurationSeconds = config.pingDurationSeconds > 0 ? config.pingDurationSeconds : 60;
        this.showMinimapOverlay = config.showMinimapOverlay;
        this.showMinimapCapLines = config.showMinimapCapLines;
        // Uses >= rather than >, unlike the scale fields, because 0% is a legal background value
        // that the BG buttons cycle to.
        this.flagBgOpacity = config.flagBgOpacity >= 0F ? config.flagBgOpacity : 0.75F;
        this.pingBgOpacity = config.pingBgOpacity >= 0F ? config.pingBgOpacity : 0.75F;
        this.pingHudPosition = config.pingHudPosition != null ? config.pingHudPosition : "MIDDLE_RIGHT";
        this.showAllFlagWaypoints = config.showAllFlagWaypoints;
    }

    /**
     * Rebuilds the whole screen. It runs method_37067 first, then the tab bar, then the current
     * tab's widgets, and it is called again after any change that alters rows or paging.
     */
    @Override
    protected void method_25426() {
        this.method_37067();
        
        int centerX = this.field_22789 / 2;
        int tabY = 10;
        int btnWidth = 75;
        int spacing = 5;
        // Five 75-wide buttons with 5-pixel gaps are 395 pixels wide. (int)(75*2.5) = 187, so the
        // bar starts at centerX - 197 and ends at centerX + 198.
        int startX = centerX - (int)(btnWidth * 2.5) - 10;

        // field_22763 is false only on the button of the tab already in view.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Factories"), b -> setTab(Tab.FACTORIES))
            .method_46434(startX, tabY, btnWidth, 20).method_46431()).field_22763 = (currentTab != Tab.FACTORIES);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Share WPs"), b -> setTab(Tab.SHARE_WPS))
            .method_46434(startX + btnWidth + spacing, tabY, btnWidth, 20).method_46431()).field_22763 = (currentTab != Tab.SHARE_WPS);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Shared WPs"), b -> setTab(Tab.SHARED_WPS))
            .method_46434(startX + (btnWidth + spacing) * 2, tabY, btnWidth, 20).method_46431()).field_22763 = (currentTab != Tab.SHARED_WPS);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Config"), b -> setTab(Tab.CONFIG))
            .method_46434(startX + (btnWidth + spacing) * 3, tabY, btnWidth, 20).method_46431()).field_22763 = (currentTab != Tab.CONFIG);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Kills"), b -> setTab(Tab.KILLS))
            .method_46434(startX + (btnWidth + spacing) * 4, tabY, btnWidth, 20).method_46431()).field_22763 = (currentTab != Tab.KILLS);

        // Exactly one build method runs for each rebuild, so widgets from the previous tab are not
        // re-added.
        switch (currentTab) {
            case FACTORIES -> buildFactoriesTab();
            case SHARE_WPS -> buildShareWpsTab();
            case SHARED_WPS -> buildSharedWpsTab();
            case CONFIG -> buildConfigTab();
            case ADMIN_COLORS -> buildAdminColorsTab();
            case RELATIONSHIPS -> buildRelationshipsTab();
            case KILLS -> buildKillsTab();
        }
    }

    /**
     * Builds the kill list fresh from the config map on every call, sorted by kill count from
     * highest to lowest. The kills tab and renderTabContent both call it, so the buttons, the
     * total and the page count all come from the same filtered list.
     */
    private List<Map.Entry<String, Integer>> getFilteredKills() {
        return ConfigManager.getConfig().kills.entrySet().stream()
            .filter(entry -> {
                // "ENEMIES" keeps a player whose relation text contains "Enemy", and "ALLIES"
                // keeps one whose text contains "Ally". Any other filter value keeps everyone,
                // like "ALL".
                if (filter.equals("ALL")) return true;
                String rel = PlayerStats.getPlayerRelation(entry.getKey());
                if (filter.equals("ENEMIES")) return rel.contains("Enemy");
                if (filter.equals("ALLIES")) return rel.contains("Ally");
                return true;
            })
            .sorted((a, b) -> b.getValue().compareTo(a.getValue()))
            .collect(Collectors.toList());
    }

    /**
     * Adds only the filter button and the paging buttons. The kill rows are text drawn by
     * renderTabContent, so they need no per-row widgets.
     */
    private void buildKillsTab() {
        int centerX = this.field_22789 / 2;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Filter: " + filter), b -> {
            filter = switch (filter) {
                case "ALL" -> "ENEMIES";
                case "ENEMIES" -> "ALLIES";
                default -> "ALL";
            };
            pageIndex = 0; // the filtered list may have fewer pages
            method_25426(); // Re-init to apply filter
        }).method_46434(centerX - 50, 35, 100, 20).method_46431());

        // Uses the filtered size so the page count follows the filter. For example, 23 matching
        // players give 3 pages.
        List<Map.Entry<String, Integer>> killList = getFilteredKills();
        addPageButtons(killList.size());
    }

    /**
     * Shows one relation button per nation on the current page. Each button carries the nation's
     * stored relation, and only admins get field_22763 set to true on it.
     */
    private void buildRelationshipsTab() {
        List<String> nations = TownMapData.getNationNames();
        addPageButtons(nations.size());

        boolean isAdmin = field_22787 != null && field_22787.field_1724 != null && 
            Crusalis_utilsClient.isAdmin(field_22787.field_1724.method_5477().getString());
            
        int startX = this.field_22789 / 2 - 145;
        int rowY = 50;

        // Row positions match renderTabContent: the nation name is drawn at rowY and the button
        // sits 5 pixels higher so it lines up with the text.
        for (String nation : paginate(nations)) {
            // A nation with no stored relation is treated as neutral, both for the label and for
            // the next step.
            String currentRel = SharedState.RELATIONSHIPS.getOrDefault(nation, "neutral");
            String relLabel = switch (currentRel) {
                case "ally" -> "§bAlly";
                case "enemy" -> "§cEnemy";
                default -> "§7Neutral";
            };

            class_4185 relBtn = class_4185.method_46430(class_2561.method_43470(relLabel), b -> {
                // Cycles neutral to ally to enemy and back to neutral, and any unknown value goes
                // to neutral. The lambda captures currentRel from build time, so the next value
                // depends on the relation known when the page was last rebuilt.
                String nextRel = switch (currentRel) {
                    case "neutral" -> "ally";
                    case "ally" -> "enemy";
                    default -> "neutral";
                };
                // The change is sent to the server, not written into SharedState here. The rebuild
                // that follows reads whatever SharedState.RELATIONSHIPS holds at that moment.
                PingClient.sendRelationshipUpdate(nation, nextRel);
                method_25426();
            }).method_46434(startX + 220, rowY - 5, 60, 20).method_46431();
            relBtn.field_22763 = isAdmin;
            this.method_37063(relBtn);
            rowY += 28;
        }
    }

    /**
     * Resetting pageIndex keeps a page number from a longer list from landing past the end of the
     * new tab.
     */
    private void setTab(Tab tab) {
        this.currentTab = tab;
        this.pageIndex = 0;
        method_25426();
    }

    /**
     * Lays out two 150-wide columns, 5 pixels each side of the centre, and steps 25 pixels per
     * row. Admin buttons, when shown, push the two text fields down by 30 more.
     */
    private void buildConfigTab() {
        int centerX = this.field_22789 / 2;
        int yPos = 50;
        boolean isAdmin = field_22787 != null && field_22787.field_1724 != null && 
                          Crusalis_utilsClient.isAdmin(field_22787.field_1724.method_5477().getString());

        int colWidth = 150;
        int leftCol = centerX - colWidth - 5;
        int rightCol = centerX + 5;

        // Toggle and cycle buttons relabel themselves in place instead of rerunning method_25426.
        // A rebuild would reload both text fields from the saved config and drop anything typed
        // but not saved.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Alerts: " + (showAlerts ? "§aON" : "§cOFF")), b -> {
            showAlerts = !showAlerts;
            b.method_25355(class_2561.method_43470("Alerts: " + (showAlerts ? "§aON" : "§cOFF")));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Flag Noises: " + (playFlagNoises ? "§aON" : "§cOFF")), b -> {
            playFlagNoises = !playFlagNoises;
            b.method_25355(class_2561.method_43470("Flag Noises: " + (playFlagNoises ? "§aON" : "§cOFF")));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 25;
        // HUD position steps through HUD_POSITIONS, so MIDDLE_RIGHT moves to BOTTOM_LEFT and
        // HIDDEN wraps to TOP_MIDDLE.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("HUD Pos: §e" + hudPositionLabel(hudPosition)), b -> {
            cycleHudPosition();
            b.method_25355(class_2561.method_43470("HUD Pos: §e" + hudPositionLabel(hudPosition)));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Flag Scale: §e" + String.format("%.1fx", flagHudScale)), b -> {
            // Adds 0.1 per click and drops back to 0.5 once the value reaches 2.0 or more. The
            // label shows one decimal place, for example "1.3x".
            flagHudScale = flagHudScale >= 2.0f ? 0.5f : flagHudScale + 0.1f;
            b.method_25355(class_2561.method_43470("Flag Scale: §e" + String.format("%.1fx", flagHudScale)));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 25;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Flag Opacity: §e" + Math.round(flagHudOpacity * 100) + "%"), b -> {
            // Opacity wraps to 0.2 rather than 0 once it reaches 1.0 or more, so this HUD never
            // cycles down to fully transparent. The label rounds to a whole percentage.
            flagHudOpacity = flagHudOpacity >= 1.0f ? 0.2f : flagHudOpacity + 0.1f;
            b.method_25355(class_2561.method_43470("Flag Opacity: §e" + Math.round(flagHudOpacity * 100) + "%"));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Ping Scale: §e" + String.format("%.1fx", pingHudScale)), b -> {
            pingHudScale = pingHudScale >= 2.0f ? 0.5f : pingHudScale + 0.1f;
            b.method_25355(class_2561.method_43470("Ping Scale: §e" + String.format("%.1fx", pingHudScale)));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 25;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Ping Opacity: §e" + Math.round(pingHudOpacity * 100) + "%"), b -> {
            pingHudOpacity = pingHudOpacity >= 1.0f ? 0.2f : pingHudOpacity + 0.1f;
            b.method_25355(class_2561.method_43470("Ping Opacity: §e" + Math.round(pingHudOpacity * 100) + "%"));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        // Ping time cycles through the fixed list in cyclePingDuration, for example 30 to 60 to 5.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Ping Time: §e" + pingDurationSeconds + "s"), b -> {
            cyclePingDuration();
            b.method_25355(class_2561.method_43470("Ping Time: §e" + pingDurationSeconds + "s"));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 25;
        // A 0 value is labelled "Immediate" and any other value as minutes, for example "15m".
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cap Expire: §e" + (capturedExpireMinutes == 0 ? "Immediate" : capturedExpireMinutes + "m")), b -> {
            cycleCapExpire();
            b.method_25355(class_2561.method_43470("Cap Expire: §e" + (capturedExpireMinutes == 0 ? "Immediate" : capturedExpireMinutes + "m")));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        // Clears tracked flags at once; it is not undone by leaving without saving.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§cClear All"), b -> {
            FlagTracker.clearAllFlags();
        }).method_46434(rightCol, yPos, colWidth/2 - 2, 20).method_46431());

        // Opens NodeMapScreen with this screen as its parent.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Node Map"), b -> {
            if (field_22787 != null) field_22787.method_1507(new NodeMapScreen(this));
        }).method_46434(rightCol + colWidth/2 + 2, yPos, colWidth/2 - 2, 20).method_46431());

        yPos += 25;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Map Overlay: " + (showMinimapOverlay ? "§aON" : "§cOFF")), b -> {
            showMinimapOverlay = !showMinimapOverlay;
            b.method_25355(class_2561.method_43470("Map Overlay: " + (showMinimapOverlay ? "§aON" : "§cOFF")));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cap Lines: " + (showMinimapCapLines ? "§aON" : "§cOFF")), b -> {
            showMinimapCapLines = !showMinimapCapLines;
            b.method_25355(class_2561.method_43470("Cap Lines: " + (showMinimapCapLines ? "§aON" : "§cOFF")));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 25;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Flag BG: §e" + Math.round(flagBgOpacity * 100) + "%"), b -> {
            // Background opacity wraps to 0.0, unlike the HUD opacity buttons, so the backdrop can
            // be turned fully off.
            flagBgOpacity = flagBgOpacity >= 1.0f ? 0.0f : flagBgOpacity + 0.1f;
            b.method_25355(class_2561.method_43470("Flag BG: §e" + Math.round(flagBgOpacity * 100) + "%"));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Ping BG: §e" + Math.round(pingBgOpacity * 100) + "%"), b -> {
            pingBgOpacity = pingBgOpacity >= 1.0f ? 0.0f : pingBgOpacity + 0.1f;
            b.method_25355(class_2561.method_43470("Ping BG: §e" + Math.round(pingBgOpacity * 100) + "%"));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 25;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Ping Pos: §e" + hudPositionLabel(pingHudPosition)), b -> {
            cyclePingPosition();
            b.method_25355(class_2561.method_43470("Ping Pos: §e" + hudPositionLabel(pingHudPosition)));
        }).method_46434(leftCol, yPos, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("All Alerts: " + (showAllFlagWaypoints ? "§aON" : "§cOFF")), b -> {
            showAllFlagWaypoints = !showAllFlagWaypoints;
            b.method_25355(class_2561.method_43470("All Alerts: " + (showAllFlagWaypoints ? "§aON" : "§cOFF")));
        }).method_46434(rightCol, yPos, colWidth, 20).method_46431());

        yPos += 30;
        // The admin check uses the local player's name each time the tab is built. With no player
        // present it is false and these buttons are left out.
        if (isAdmin) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("§dAdmin: Map Colors"), b -> setTab(Tab.ADMIN_COLORS))
                .method_46434(centerX - 105, yPos, 100, 20).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("§dAdmin: Relations"), b -> setTab(Tab.RELATIONSHIPS))
                .method_46434(centerX + 5, yPos, 100, 20).method_46431());
            yPos += 30;
        }
        // Extra spacing to account for the field labels
        yPos += 15; 
        // The key field is filled from the saved config on each build, and a null key shows as
        // empty text.
        authKeyField = new class_342(this.field_22793, centerX - 100, yPos, 200, 20, class_2561.method_43470("Auth Key"));
        authKeyField.method_1880(100);
        authKeyField.method_1852(ConfigManager.getConfig().authKey != null ? ConfigManager.getConfig().authKey : "");
        this.method_37063(authKeyField);
        
        // Placed 45 pixels below the key field, leaving room for the label that method_25394 draws
        // above it.
        townsField = new class_342(this.field_22793, centerX - 100, yPos + 45, 200, 20, class_2561.method_43470("Towns"));
        townsField.method_1880(500);
        // The saved town list is joined with ", " here, and saveAndClose splits it back on commas.
        townsField.method_1852(String.join(", ", ConfigManager.getConfig().alertTowns));
        this.method_37063(townsField);

        // This is the only button that writes the edited settings back to the config.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Save & Close"), b -> saveAndClose())
            .method_46434(centerX - 100, this.field_22790 - 30, 200, 20).method_46431());
    }

    /**
     * Moves the ping HUD position to the next entry in HUD_POSITIONS and wraps from the last to
     * the first. A value not in the array, as a loaded config might hold, restarts at TOP_MIDDLE.
     */
    private void cyclePingPosition() {
        for (int i = 0; i < HUD_POSITIONS.length; i++) {
            if (HUD_POSITIONS[i].equals(pingHudPosition)) {
                pingHudPosition = HUD_POSITIONS[(i + 1) % HUD_POSITIONS.length];
                return;
            }
        }
        pingHudPosition = HUD_POSITIONS[0];
    }

    /**
     * Gives each nation on the page a hex text field and a Set button. Renames and colour changes
     * go to the server; nothing is stored locally here.
     */
    private void buildAdminColorsTab() {
        List<String> nations = TownMapData.getNationNames();
        addPageButtons(nations.size());

        int startX = this.field_22789 / 2 - 145;
        int rowY = 50;

        for (String nation : paginate(nations)) {
            // The field is a local captured by that row's Set lambda, so each Set button reads
            // only its own row's text.
            class_342 hexField = new class_342(this.field_22793, startX + 150, rowY - 5, 80, 20, class_2561.method_43470("Hex"));
            hexField.method_1880(7);
            String ov = TownMapData.getColorOverride(nation);
            // A nation with no override starts with just "#", which the Set length check below
            // rejects until more is typed.
            hexField.method_1852(ov != null ? ov : "#");
            this.method_37063(hexField);

            this.method_37063(class_4185.method_46430(class_2561.method_43470("Set"), b -> {
                String color = hexField.method_1882();
                // Only text of 6 or more characters is sent. "#ff0000" or "ff0000" passes; "#" or
                // "#fff" does not.
                if (color.length() >= 6) {
                    PingClient.sendColorOverride(nation, color);
                }
            }).method_46434(startX + 235, rowY - 5, 40, 20).method_46431());
            
            rowY += 28;
        }

        // This tab has no tab-bar button, so this is the way back to the config tab, and it resets
        // the page.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back to Config"), 
            b -> setTab(Tab.CONFIG)).method_46434(this.field_22789 / 2 - 50, this.field_22790 - 55, 100, 20).method_46431());
    }

    /**
     * Shows a Mark button per factory on the current page, plus a remove button and an Add Factory
     * button for admins. The buttons start at cX+100, to the right of the factory text that
     * renderTabContent draws from cX-145.
     */
    private void buildFactoriesTab() {
        List<SharedState.Factory> factories = SharedState.FACTORIES;
        addPageButtons(factories.size());

        boolean isAdmin = field_22787 != null && field_22787.field_1724 != null && 
            Crusalis_utilsClient.isAdmin(field_22787.field_1724.method_5477().getString());
            
        int startX = this.field_22789 / 2 + 100;
        int rowY = 50;

        for (SharedState.Factory f : paginate(factories)) {
            // Creates a local waypoint at the factory's coordinates, named with the factory name
            // and its type in brackets.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Mark"), b -> 
                FlagTracker.createWaypointPublic(f.x, f.y, f.z, f.name + " (" + f.type + ")"))
                .method_46434(startX, rowY - 5, 50, 20).method_46431());

            // The remove button sits 52 pixels right of Mark and sends the removal by factory
            // name.
            if (isAdmin) {
                this.method_37063(class_4185.method_46430(class_2561.method_43470("§cX"), b -> 
                    PingClient.removeFactory(f.name))
                    .method_46434(startX + 52, rowY - 5, 20, 20).method_46431());
            }
            rowY += 28;
        }

        if (isAdmin) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Add Factory"), b -> {
                if (field_22787 != null) field_22787.method_1507(new AddFactoryScreen(this));
            }).method_46434(this.field_22789 / 2 - 75, this.field_22790 - 55, 150, 20).method_46431());
        }
    }

    /**
     * Shows a Share button for each local waypoint on the page, sending its name and coordinates
     * through PingClient.
     */
    private void buildShareWpsTab() {
        List<Waypoint> clientWaypoints = FlagTracker.getAllWaypoints();
        addPageButtons(clientWaypoints.size());

        int startX = this.field_22789 / 2 + 100;
        int rowY = 50;

        // The list comes from FlagTracker.getAllWaypoints at build time, while renderTabContent
        // calls it again on each frame. The buttons and text line up only while both calls return
        // the same order.
        for (Waypoint wp : paginate(clientWaypoints)) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Share"), b -> 
                PingClient.shareWaypoint(wp.getName(), wp.getX(), wp.getY(), wp.getZ()))
                .method_46434(startX, rowY - 5, 50, 20).method_46431());
            rowY += 28;
        }
    }

    /**
     * Shows an Add button for each shared waypoint, plus a remove button for admins or for the
     * waypoint's own sender.
     */
    private void buildSharedWpsTab() {
        List<SharedState.SharedWaypoint> shared = SharedState.SHARED_WAYPOINTS;
        addPageButtons(shared.size());

        boolean isAdmin = field_22787 != null && field_22787.field_1724 != null && 
            Crusalis_utilsClient.isAdmin(field_22787.field_1724.method_5477().getString());
        String me = field_22787 != null && field_22787.field_1724 != null ? 
            field_22787.field_1724.method_5477().getString() : "";
            
        int startX = this.field_22789 / 2 + 100;
        int rowY = 50;

        for (SharedState.SharedWaypoint w : paginate(shared)) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), b -> 
                FlagTracker.createWaypointPublic(w.x, w.y, w.z, w.name + " (" + w.sender + ")"))
                .method_46434(startX, rowY - 5, 50, 20).method_46431());

            // Ownership is decided by an exact match between the local player's name and the
            // stored sender name.
            if (isAdmin || me.equals(w.sender)) {
                this.method_37063(class_4185.method_46430(class_2561.method_43470("§cX"), b -> 
                    PingClient.removeSharedWaypoint(w.name, w.sender))
                    .method_46434(startX + 52, rowY - 5, 20, 20).method_46431());
            }
            rowY += 28;
        }
    }

    /**
     * Adds Prev and Next at the bottom of the screen. maxPages is at least 1, so an empty list
     * gives one page with both buttons off.
     */
    private void addPageButtons(int totalItems) {
        int centerX = this.field_22789 / 2;
        // ceil(n / 10), so 23 items give 3 pages, 10 give 1, and 0 give 1 because of the Math.max.
        int maxPages = Math.max(1, (int) Math.ceil(totalItems / (double) PAGE_SIZE));

        // The click handler checks the bounds again before stepping, so a click can never move
        // pageIndex below 0 or past the last page.
        class_4185 prev = class_4185.method_46430(class_2561.method_43470("< Prev"), b -> {
            if (pageIndex > 0) { pageIndex--; method_25426(); }
        }).method_46434(centerX - 80, this.field_22790 - 30, 50, 20).method_46431();
        prev.field_22763 = pageIndex > 0;
        this.method_37063(prev);

        class_4185 next = class_4185.method_46430(class_2561.method_43470("Next >"), b -> {
            if (pageIndex < maxPages - 1) { pageIndex++; method_25426(); }
        }).method_46434(centerX + 30, this.field_22790 - 30, 50, 20).method_46431();
        next.field_22763 = pageIndex < maxPages - 1;
        this.method_37063(next);
    }

    /**
     * Returns the current page's slice of list, which is a view of that list, not a copy. For
     * example, page 2 of 23 items gives indexes 20 to 22.
     */
    private <T> List<T> paginate(List<T> list) {
        int startIndex = pageIndex * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, list.size());
        // When the list has shrunk below the page start, endIndex would be smaller than
        // startIndex, so an empty list is returned instead of calling subList. A start equal to
        // the size still reaches subList and yields an empty view.
        if (startIndex > list.size()) return List.of(); 
        return list.subList(startIndex, endIndex);
    }

    /**
     * Draws on every frame: first the backdrop, then the config labels or the tab's list text,
     * then super.method_25394 last so the widgets are drawn over that text.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Translucent dark backdrop behind the tab content
        int cX = this.field_22789 / 2;
        graphics.method_25294(cX - 165, 40, cX + 165, this.field_22790 - 40, 0x40000000);

        // The config tab draws only the two field labels, because all its other content is
        // buttons.
        if (currentTab == Tab.CONFIG) {
            // The fields stay null until buildConfigTab has run, and the labels are placed 10
            // pixels above each field's position.
            if (authKeyField != null && townsField != null) {
                graphics.method_27535(this.field_22793, class_2561.method_43470("Server Auth Key (Hidden):"), authKeyField.method_46426(), authKeyField.method_46427() - 10, 0xFFAAAAAA);
                graphics.method_27535(this.field_22793, class_2561.method_43470("Alert Towns (comma separated):"), townsField.method_46426(), townsField.method_46427() - 10, 0xFFAAAAAA);
            }
        } else {
            renderTabContent(graphics);
        }
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Turns a comma-separated list of daily times such as "2pm, 9:30am" into how long until the
     * nearest one. If it is 13:00, 2pm gives 60 minutes and 9:30am gives -210 + 1440 = 1230, so
     * the result is "in 1 hour". Entries that fail to parse are skipped, and if none parse the
     * result is "None".
     */
    private String formatNextTime(String timeStr) {
        if (timeStr == null || timeStr.trim().isEmpty()) return "None";
        String[] timesArray = timeStr.split(",");
        long minDiff = Long.MAX_VALUE;
        LocalTime now = LocalTime.now();

        for (String t : timesArray) {
            // Lower-casing and removing spaces lets "2 PM" and "2pm" parse the same way.
            t = t.trim().toLowerCase().replace(" ", "");
            try {
                int hour = 0, min = 0;
                boolean isPM = t.contains("pm");
                // The am/pm marker is removed only after isPM is read, so "12:30am" becomes hour
                // 12 and the check below turns it into 0.
                t = t.replace("am", "").replace("pm", "");
                if (t.contains(":")) {
                    String[] parts = t.split(":");
                    hour = Integer.parseInt(parts[0]);
                    min = Integer.parseInt(parts[1]);
                } else {
                    hour = Integer.parseInt(t);
                }
                // Converts to 24-hour time: "1pm" becomes 13, "12pm" stays 12 and "12am" becomes
                // 0. A number without am or pm is read as 24-hour unless it is 12.
                if (isPM && hour < 12) hour += 12;
                if (!isPM && hour == 12) hour = 0;
                
                // toMinutes drops the seconds. If it is 13:59:30, a 2pm slot gives 0 and shows
                // "Now!", and so does 14:00:30, because -30 seconds truncates to 0 rather than
                // going negative.
                long diff = Duration.between(now, LocalTime.of(hour, min)).toMinutes();
                // A time already passed today is counted as tomorrow's, by adding the 1440 minutes
                // in a day.
                if (diff < 0) diff += 1440; 
                
                if (diff < minDiff) minDiff = diff;
            } catch (Exception ignored) {}
        }

        if (minDiff == Long.MAX_VALUE) return "None";
        // A result of 0 means the slot is within the current minute.
        if (minDiff == 0) return "§aNow!";

        long hours = minDiff / 60;
        long mins = minDiff % 60;
        
        // Whole hours with no minutes print as "in 2 hours" or "in 1 hour"; mixed values print as
        // "in 1h 30m"; anything under an hour prints as "in 45 mins".
        if (hours > 0) {
            if (mins > 0) return "in " + hours + "h " + mins + "m";
            return "in " + hours + (hours == 1 ? " hour" : " hours");
        }
        return "in " + mins + " mins";
    }

    /**
     * Draws the text for the current page of the active tab, using the same paginate slice and row
     * spacing as the build methods so each text row sits beside its buttons. It ends with a "Page
     * x / y" label using the same page formula as addPageButtons.
     */
    private void renderTabContent(class_332 graphics) {
        int cX = this.field_22789 / 2;
        int startX = cX - 145;
        int yOffset = 50;

        // Each factory takes two lines: name and type at yOffset, then location, country and next
        // time 12 pixels lower.
        if (currentTab == Tab.FACTORIES) {
            List<SharedState.Factory> displayed = paginate(SharedState.FACTORIES);
            if (displayed.isEmpty()) {
                graphics.method_27534(this.field_22793, class_2561.method_43470("No factories available."), cX, yOffset, 0xFFAAAAAA);
            }
            for (SharedState.Factory f : displayed) {
                graphics.method_27535(this.field_22793, class_2561.method_43470("§e" + f.name + " §7(" + f.type + ")"), startX, yOffset, 0xFFFFFFFF);
                
                // Works out the next time again on every frame, so the countdown moves on without
                // a rebuild.
                String timeStr = formatNextTime(f.times);
                graphics.method_27535(this.field_22793, class_2561.method_43470("§7Loc: §f[" + f.x + ", " + f.y + ", " + f.z + "] §7| Cty: §f" + f.country + " §7| Next: §a" + timeStr), startX, yOffset + 12, 0xFFFFFFFF);
                
                yOffset += 28; 
            }
        } 
        else if (currentTab == Tab.SHARE_WPS) {
            List<Waypoint> displayed = paginate(FlagTracker.getAllWaypoints());
            if (displayed.isEmpty()) {
                graphics.method_27534(this.field_22793, class_2561.method_43470("No waypoints found."), cX, yOffset, 0xFFAAAAAA);
            }
            for (Waypoint wp : displayed) {
                graphics.method_27535(this.field_22793, class_2561.method_43470("§b" + wp.getName()), startX, yOffset, 0xFFFFFFFF);
                graphics.method_27535(this.field_22793, class_2561.method_43470("§7Loc: §f[" + wp.getX() + ", " + wp.getY() + ", " + wp.getZ() + "]"), startX, yOffset + 12, 0xFFFFFFFF);
                yOffset += 28;
            }
        }
        else if (currentTab == Tab.SHARED_WPS) {
            List<SharedState.SharedWaypoint> displayed = paginate(SharedState.SHARED_WAYPOINTS);
            if (displayed.isEmpty()) {
                graphics.method_27534(this.field_22793, class_2561.method_43470("No shared waypoints available."), cX, yOffset, 0xFFAAAAAA);
            }
            for (SharedState.SharedWaypoint w : displayed) {
                graphics.method_27535(this.field_22793, class_2561.method_43470("§d" + w.name + " §7(from: " + w.sender + ")"), startX, yOffset, 0xFFFFFFFF);
                graphics.method_27535(this.field_22793, class_2561.method_43470("§7Loc: §f[" + w.x + ", " + w.y + ", " + w.z + "]"), startX, yOffset + 12, 0xFFFFFFFF);
                yOffset += 28;
            }
        } 
        else if (currentTab == Tab.ADMIN_COLORS) {
            List<String> nations = TownMapData.getNationNames();
            List<String> displayedNations = paginate(nations);
            if (displayedNations.isEmpty()) {
                graphics.method_27534(this.field_22793, class_2561.method_43470("No nations found or loaded yet."), cX, yOffset, 0xFFAAAAAA);
            }
            for (String nation : displayedNations) {
                graphics.method_27535(this.field_22793, class_2561.method_43470("§d" + nation), startX, yOffset, 0xFFFFFFFF);
                graphics.method_27535(this.field_22793, class_2561.method_43470("§7Override Map Color"), startX, yOffset + 12, 0xFF555555);
                yOffset += 28;
            }
        } 
        else if (currentTab == Tab.RELATIONSHIPS) {
            List<String> nations = TownMapData.getNationNames();
            for (String nation : paginate(nations)) {
                graphics.method_27535(this.field_22793, class_2561.method_43470("§e" + nation), startX, yOffset, 0xFFFFFFFF);
                yOffset += 28;
            }
        }
        else if (currentTab == Tab.KILLS) {
            // Runs the filter again on each frame and totals the kill counts of every filtered
            // player, not only the current page.
            List<Map.Entry<String, Integer>> killList = getFilteredKills();
            int totalKills = killList.stream().mapToInt(Map.Entry::getValue).sum();

            graphics.method_27534(this.field_22793, class_2561.method_43470("§eTotal Kills (" + filter + "): §c" + totalKills), cX, 60, 0xFFFFFFFF);

            List<Map.Entry<String, Integer>> displayed = paginate(killList);
            
            if (displayed.isEmpty()) {
                graphics.method_27534(this.field_22793, class_2561.method_43470("No kills found for this filter."), cX, 90, 0xFFAAAAAA);
            }
            // Kill rows start at 85 instead of 50, leaving room for the total drawn at y 60.
            yOffset = 85; 
            for (Map.Entry<String, Integer> entry : displayed) {
                String p = entry.getKey();
                int k = entry.getValue();
                String r = PlayerStats.getPlayerRelation(p);
                
                graphics.method_27535(this.field_22793, class_2561.method_43470("§f" + p + " §7- " + r), startX, yOffset, 0xFFFFFFFF);
                graphics.method_27535(this.field_22793, class_2561.method_43470("§c" + k + " Kills"), startX + 230, yOffset, 0xFFFFFFFF);
                yOffset += 28;
            }
        }
        // The list sizes here must match what each build method passed to addPageButtons, or the
        // page label and the Prev/Next state would disagree.
        int total = 0;
        if (currentTab == Tab.FACTORIES) total = SharedState.FACTORIES.size();
        else if (currentTab == Tab.SHARE_WPS) total = FlagTracker.getAllWaypoints().size();
        else if (currentTab == Tab.SHARED_WPS) total = SharedState.SHARED_WAYPOINTS.size();
        else if (currentTab == Tab.ADMIN_COLORS || currentTab == Tab.RELATIONSHIPS) total = TownMapData.getNationNames().size();
        else if (currentTab == Tab.KILLS) total = getFilteredKills().size();

        // Same rule as addPageButtons: at least one page, so an empty tab shows "Page 1 / 1".
        int totalPages = Math.max(1, (int) Math.ceil(total / (double) PAGE_SIZE));
        graphics.method_27534(this.field_22793, class_2561.method_43470("Page " + (pageIndex + 1) + " / " + totalPages), cX, this.field_22790 - 24, 0xFFAAAAAA);
    }

    /**
     * Moves the flag HUD position to the next entry in HUD_POSITIONS and wraps after HIDDEN. An
     * unknown value restarts at index 0.
     */
    private void cycleHudPosition() {
        for (int i = 0; i < HUD_POSITIONS.length; i++) {
            if (HUD_POSITIONS[i].equals(hudPosition)) {
                hudPosition = HUD_POSITIONS[(i + 1) % HUD_POSITIONS.length];
                return;
            }
        }
        hudPosition = HUD_POSITIONS[0];
    }

    /**
     * Steps to the next entry of CAP_EXPIRE_OPTIONS, so 60 wraps to 0. A stored value not in the
     * list, such as 7, is reset to 0.
     */
    private void cycleCapExpire() {
        for (int i = 0; i < CAP_EXPIRE_OPTIONS.length; i++) {
            if (CAP_EXPIRE_OPTIONS[i] == capturedExpireMinutes) {
                capturedExpireMinutes = CAP_EXPIRE_OPTIONS[(i + 1) % CAP_EXPIRE_OPTIONS.length];
                return;
            }
        }
        capturedExpireMinutes = CAP_EXPIRE_OPTIONS[0];
    }

    /**
     * Steps to the next ping duration, so 60 wraps to 5. A value not in the list, such as 45,
     * falls to 60, and the next click then gives 5.
     */
    private void cyclePingDuration() {
        // Options: 5, 10, 15, 30, 60
        int[] options = {5, 10, 15, 30, 60};
        for (int i = 0; i < options.length; i++) {
            if (options[i] == pingDurationSeconds) {
                pingDurationSeconds = options[(i + 1) % options.length];
                return;
            }
        }
        pingDurationSeconds = 60;
    }

    /**
     * Maps each known position to a readable label and shows HIDDEN in red. Any other non-null
     * value is shown raw, but a null would throw in the switch, so both position fields must stay
     * non-null.
     */
    private String hudPositionLabel(String pos) {
        return switch (pos) {
            case "TOP_LEFT" -> "Top Left";
            case "TOP_MIDDLE" -> "Top Middle";
            case "TOP_RIGHT" -> "Top Right";
            case "MIDDLE_LEFT" -> "Middle Left";
            case "MIDDLE_RIGHT" -> "Middle Right";
            case "BOTTOM_LEFT" -> "Bottom Left";
            case "BOTTOM_RIGHT" -> "Bottom Right";
            case "HIDDEN" -> "§cHidden";
            default -> pos;
        };
    }

    /**
     * Copies every edited field back into the shared config object, saves it, and only then
     * returns to the parent screen. It reads authKeyField and townsField, so it must only run
     * after buildConfigTab has created them, as the Save & Close button guarantees.
     */
    private void saveAndClose() {
        Config config = ConfigManager.getConfig();
        config.playFlagNoises = playFlagNoises;
        config.showAlerts = showAlerts;
        config.hudPosition = hudPosition;
        config.capturedExpireMinutes = capturedExpireMinutes;
        config.flagHudScale = flagHudScale;
        config.flagHudOpacity = flagHudOpacity;
        config.pingHudScale = pingHudScale;
        config.pingHudOpacity = pingHudOpacity;
        config.pingDurationSeconds = pingDurationSeconds;
        config.authKey = authKeyField.method_1882();
        // The towns text is split on commas, then each name is trimmed, lower-cased, and dropped
        // if empty. For example, " Foo, ,Bar " becomes [foo, bar].
        config.alertTowns = Arrays.stream(townsField.method_1882().split(",")).map(String::trim).map(String::toLowerCase).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        config.showMinimapOverlay = showMinimapOverlay;
        config.showMinimapCapLines = showMinimapCapLines;
        config.flagBgOpacity = flagBgOpacity;
        config.pingBgOpacity = pingBgOpacity;
        config.pingHudPosition = pingHudPosition;
        config.showAllFlagWaypoints = showAllFlagWaypoints;
        // Saving comes before the screen change, so the parent sees the updated config.
        ConfigManager.saveConfig();
        if (field_22787 != null) field_22787.method_1507(parent);
    }
}
