/*
 * Shows the latest ping from FlagTracker as one line: an arrow toward it relative to the player's
 * facing, the sender and the distance in blocks, inside a translucent box. Nothing is drawn with
 * no player, no ping, ticksRemaining at zero or below, opacity at or below 0.05, or position
 * HIDDEN. Config may be null, and each setting then takes its default.
 */
package com.ixlator.crusalis_utils.client.hud;

import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

public class PingHudRenderer {

    public static void renderPingHud(class_332 graphics) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) return;

        FlagTracker.Marker ping = FlagTracker.getLatestPing();
        if (ping == null) return;
        if (ping.ticksRemaining <= 0) return;

        Config config = ConfigManager.getConfig();
        float scale = (config != null && config.pingHudScale > 0) ? config.pingHudScale : 1.0f;
        float opacity = (config != null && config.pingHudOpacity > 0) ? config.pingHudOpacity : 1.0f;
        if (opacity <= 0.05f) return;

        class_327 tr = client.field_1772;
        int screenW = client.method_22683().method_4486();
        int screenH = client.method_22683().method_4502();

        // --- CALCULATIONS ---
        int dist = (int) Math.sqrt(Math.pow(ping.x - client.field_1724.method_23317(), 2) + Math.pow(ping.y - client.field_1724.method_23318(), 2) + Math.pow(ping.z - client.field_1724.method_23321(), 2));

        // The distance above is 3D and truncated, so an offset of (3, 0, 4) reads 5m; the
        // direction below uses only the horizontal offset.
        double dx = ping.x - client.field_1724.method_23317();
        double dz = ping.z - client.field_1724.method_23321();
        float playerYaw = client.field_1724.method_36454();
        // Degrees from +X toward +Z, shifted by 90 and the yaw so 0 means straight ahead: at yaw 0
        // a target on +Z gives 90 − 90 − 0 = 0 (up arrow), one on +X gives −90 (left arrow).
        double targetAngle = Math.atan2(dz, dx) * (180 / Math.PI);
        // Java's % keeps the dividend's sign, so the result lies between −360 and 360 and the
        // loops fold it into [−180, 180).
        double angle = (targetAngle - 90 - playerYaw) % 360;
        while (angle < -180) angle += 360;
        while (angle >= 180) angle -= 360;

        String arrow = "⬆";
        // Eight 45-degree sectors centred on each arrow; within 22.5 degrees either side of ahead
        // the default up arrow stays.
        if (angle > 22.5 && angle <= 67.5) arrow = "⬈";
        else if (angle > 67.5 && angle <= 112.5) arrow = "➡";
        else if (angle > 112.5 && angle <= 157.5) arrow = "⬊";
        else if (angle > 157.5 || angle <= -157.5) arrow = "⬇";
        else if (angle > -157.5 && angle <= -112.5) arrow = "⬋";
        else if (angle > -112.5 && angle <= -67.5) arrow = "⬅";
        else if (angle > -67.5 && angle <= -22.5) arrow = "⬉";

        String text = "§d" + arrow + " §e" + ping.sender + "'s Ping §7[§f " + dist + "m §7]";
        int textW = tr.method_1727(text);
        int rectHeight = 18;

        // --- POSITION LOGIC ---
        String pos = (config != null && config.pingHudPosition != null) ? config.pingHudPosition.trim().toUpperCase() : "TOP_MIDDLE";
        if (pos.equals("HIDDEN")) return;

        // A negative value means 0.75; zero is kept and hides the background.
        float bgOpacityBase = (config != null && config.pingBgOpacity >= 0) ? config.pingBgOpacity : 0.75f;

        // The 16 pads 8 pixels each side, matching the text offset of drawX + 8.
        int rectWidth = textW + 16;
        int x = 0, y = 0;

        switch (pos) {
            case "TOP_LEFT" -> { x = 10; y = 10; }
            case "TOP_MIDDLE" -> { x = (screenW / 2) - (rectWidth / 2); y = screenH / 6; }
            case "TOP_RIGHT" -> { x = screenW - rectWidth - 10; y = 10; }
            case "MIDDLE_LEFT" -> { x = 10; y = (screenH / 2) - (rectHeight / 2); }
            case "MIDDLE_RIGHT" -> { x = screenW - rectWidth - 10; y = (screenH / 2) - (rectHeight / 2); }
            case "BOTTOM_LEFT" -> { x = 10; y = screenH - rectHeight - 45; }
            case "BOTTOM_RIGHT" -> { x = screenW - rectWidth - 10; y = screenH - rectHeight - 45; }
            default -> { x = (screenW / 2) - (rectWidth / 2); y = screenH / 6; } // Default to Top Middle
        }

        // --- CLAMPING --- (against the scaled box, the size it takes on screen)
        x = Math.max(0, Math.min(x, screenW - (int) (rectWidth * scale)));
        y = Math.max(0, Math.min(y, screenH - (int) (rectHeight * scale)));

        // --- SCALING & RENDER ---
        graphics.method_51448().pushMatrix();
        graphics.method_51448().scale(scale, scale);

        // Divided by scale because the matrix is scaled, so the box lands at the clamped screen
        // position.
        int drawX = (int) (x / scale);
        int drawY = (int) (y / scale);

        int bgAlpha = (int) (255 * bgOpacityBase * opacity);
        graphics.method_25294(drawX, drawY, drawX + rectWidth, drawY + rectHeight, (bgAlpha << 24) | 0x000000);

        int textAlpha = (int) (255 * opacity);
        graphics.method_27535(tr, class_2561.method_43470(text), drawX + 8, drawY + 5, (textAlpha << 24) | 0xFFFFFF);

        graphics.method_51448().popMatrix();
    }
}
