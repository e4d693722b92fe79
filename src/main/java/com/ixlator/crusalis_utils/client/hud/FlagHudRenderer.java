/*
 * Draws a HUD box listing the active flags from FlagTracker whose town or attacker is in the
 * configured alert list, or a single "none active" line when none match. Config is read on every
 * call for scale, opacity, background opacity and the anchor position. The box is sized in
 * unscaled units, placed using its scaled size, then drawn under a scaled matrix. Any Throwable
 * during layout or drawing is replaced by a red crash label.
 */
package com.ixlator.crusalis_utils.client.hud;

import java.util.ArrayList;
import java.util.List;

import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.ping.Flag;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class FlagHudRenderer {

    public static void renderFlagHud(class_332 graphics) {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1724 == null) return;

        try {

            Config config = ConfigManager.getConfig();
            if (config == null) return;

            // Zero or negative settings fall back to 1.0, so scale is never zero when positions
            // are divided by it below; an opacity at or below 0.05 draws nothing.
            float scale = (config.flagHudScale > 0) ? config.flagHudScale : 1.0f;
            float opacity = (config.flagHudOpacity > 0) ? config.flagHudOpacity : 1.0f;
            if (opacity <= 0.05f) return;

            class_327 tr = client.field_1772;
            int screenW = client.method_22683().method_4486();
            int screenH = client.method_22683().method_4502();

            // --- POSITION ---
            String pos = (config.hudPosition != null) ? config.hudPosition.trim().toUpperCase() : "MIDDLE_LEFT";
            // A null position means MIDDLE_LEFT; trimming and upper-casing let " hidden " or
            // "top_left" match.
            if (pos.equals("HIDDEN")) return;

            // --- FILTER FLAGS ---
            List<Flag> flagsToShow = new ArrayList<>();
            if (FlagTracker.ACTIVE_FLAGS != null && config.alertTowns != null) {
                for (Flag f : FlagTracker.ACTIVE_FLAGS) {
                    // Names are lowercased before the lookup, so only lowercase entries in
                    // alertTowns can match; a null name becomes the empty string.
                    String town = (f.town != null) ? f.town.toLowerCase() : "";
                    String atkr = (f.attacker != null) ? f.attacker.toLowerCase() : "";
                    if (config.alertTowns.contains(town) || config.alertTowns.contains(atkr)) {
                        flagsToShow.add(f);
                    }
                }
            }

            // --- SIZE CALCS ---
            boolean isEmpty = flagsToShow.isEmpty();
            // Rows include the header line: no flags gives 2 rows, so 2 × 12 + 8 = 32; three flags
            // give 4 rows and 56.
            int itemCount = isEmpty ? 2 : (flagsToShow.size() + 1);
            int boxHeight = (itemCount * 12) + 8;
            int boxWidth = 180;

            if (!isEmpty) {
                for (Flag f : flagsToShow) {
                    // Width starts at 180, grows to the widest "town - name (x, z)" string, then
                    // gets 16 of padding, so a widest 200 becomes 216.
                    int len = tr.method_1727(f.town + " - " + f.name + " (" + f.x + ", " + f.z + ")");
                    if (len > boxWidth) boxWidth = len;
                }
            }
            boxWidth += 16;

            // --- MARGINS ---
            int margin = 10;
            int bottomMargin = 45;

            // These are the on-screen sizes, used only for placement; at scale 1.5 a 196-wide box
            // takes 294 pixels.
            int finalW = (int) (boxWidth * scale);
            int finalH = (int) (boxHeight * scale);
            int x = 0, y = 0;


            switch (pos) {
                case "TOP_LEFT" -> { x = margin; y = margin; }
                case "TOP_RIGHT" -> { x = screenW - finalW - margin; y = margin; }
                case "MIDDLE_LEFT" -> { x = margin; y = (screenH / 2) - (finalH / 2); }
                case "MIDDLE_RIGHT" -> { x = screenW - finalW - margin; y = (screenH / 2) - (finalH / 2); }
                case "BOTTOM_LEFT" -> { x = margin; y = screenH - finalH - bottomMargin; }
                case "BOTTOM_RIGHT" -> { x = screenW - finalW - margin; y = screenH - finalH - bottomMargin; }
                default -> { x = margin; y = (screenH / 2) - (finalH / 2); } // Default to Middle Left
            }

            // Clamping keeps the scaled box on screen; if it is larger than the screen, the max
            // with 0 wins and pins it to the top or left edge.
            x = Math.max(0, Math.min(x, screenW - finalW));
            y = Math.max(0, Math.min(y, screenH - finalH));

            // --- RENDER ---
            graphics.method_51448().pushMatrix();
            graphics.method_51448().scale(scale, scale);

            // The matrix is scaled, so screen positions are divided by scale to land at x, y; at
            // scale 2 a screen x of 100 becomes 50.
            int drawX = (int) (x / scale);
            int drawY = (int) (y / scale);

            // Background opacity from config, 0.75 when negative
            float bgBase = (config.flagBgOpacity >= 0) ? config.flagBgOpacity : 0.75f;
            // The fill reaches 4 pixels left of and above the text origin; with the 0.75 default
            // and opacity 1.0 its alpha is 191.
            int bgAlpha = (int)(255 * bgBase * opacity);
            graphics.method_25294(drawX - 4, drawY - 4, drawX + boxWidth, drawY + boxHeight, (bgAlpha << 24) | 0x000000);

            int textA = (int)(255 * opacity);
            int textColor = (textA << 24) | 0xFFFFFF;

            int curY = drawY;

            if (isEmpty) {
                graphics.method_27535(tr, class_2561.method_43470("[Flags: None Active]").method_27692(class_124.field_1063), drawX, curY, textColor);
            } else {
                graphics.method_27535(tr, class_2561.method_43470("[Active Flags: " + flagsToShow.size() + "]").method_27692(class_124.field_1061), drawX, curY, textColor);
                curY += 12;
                long now = System.currentTimeMillis();

                for (Flag flag : flagsToShow) {
                    // Captured flags count from their capture time, others from their timestamp;
                    // 59 seconds shows "59s", 125 seconds shows "2m".
                    long start = flag.isCaptured ? flag.captureTimestamp : flag.timestamp;
                    long diff = (now - start) / 1000;
                    String timeStr = (diff < 60) ? diff + "s" : (diff / 60) + "m";
                    String suffix = flag.isCaptured ? "§6[Cap " + timeStr + "]" : "§7[" + timeStr + "]";

                    graphics.method_27535(tr, class_2561.method_43470("§e" + flag.town + " §7- §c" + flag.name + " " + suffix), drawX, curY, textColor);
                    curY += 12;
                }
            }

            graphics.method_51448().popMatrix();

        } catch (Throwable t) {

            // Catches errors as well as exceptions, so a failure here shows its class name at (5,
            // 5) instead of leaving the render call.
            graphics.method_27535(client.field_1772, class_2561.method_43470("CRASH: " + t.getClass().getSimpleName()).method_27692(class_124.field_1061), 5, 5, 0xFFFFFFFF);
        }
    }
}
