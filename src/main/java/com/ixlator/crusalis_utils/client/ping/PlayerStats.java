/*
 * Keeps per-player kill counts in the saved config and turns a player's nation relationship into a
 * formatted label.
 */
package com.ixlator.crusalis_utils.client.ping;

import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.config.Config;
import com.ixlator.crusalis_utils.client.map2.TownMapData;

public class PlayerStats {
    public static void registerKill(String player) {
        Config config = ConfigManager.getConfig();
        // New names start from 0, and the whole config is saved after every kill.
        config.kills.put(player, config.kills.getOrDefault(player, 0) + 1);
        ConfigManager.saveConfig();
    }

    public static String getPlayerRelation(String username) {
        String myTown = TownMapData.getPlayerTown(username);
        if (myTown == null) return "§7Unknown";

        String myNation = TownMapData.getNationForTown(myTown);
        if (myNation == null) return "§7Un-nationed";

        // Relations are keyed by nation name; a missing nation or any value other than "ally" or
        // "enemy" shows as neutral.
        String relation = SharedState.RELATIONSHIPS.getOrDefault(myNation, "neutral");
        return switch (relation) {
            case "ally" -> "§bAlly";
            case "enemy" -> "§cEnemy";
            default -> "§7Neutral";
        };
    }


}
