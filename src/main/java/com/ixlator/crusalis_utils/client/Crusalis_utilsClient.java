/*
 * Client-side setup that ties settings, HUD overlays, hotkeys and chat parsing together once the
 * client starts. onInitializeClient loads the config, connects PingClient, and then registers
 * callbacks for HUD rendering, end-of-tick work, incoming game and chat messages, and disconnects.
 * Most of these callbacks do nothing unless isAuthorized finds the session username in
 * WHITELISTED_USERS. Chat lines are cleaned and matched against four patterns, and the matching
 * FlagTracker or PlayerStats call is made, with FlagTracker updates passed to the client's
 * execute. updateServerWhitelist can replace the whitelist at any time.
 */
package com.ixlator.crusalis_utils.client;

import com.ixlator.crusalis_utils.client.config.ConfigManager;
import com.ixlator.crusalis_utils.client.hud.FlagHudRenderer;
import com.ixlator.crusalis_utils.client.hud.PingHudRenderer;
import com.ixlator.crusalis_utils.client.map.ConfigScreen;
import com.ixlator.crusalis_utils.client.map.NodeMapScreen;
import com.ixlator.crusalis_utils.client.map2.TownMapData;
import com.ixlator.crusalis_utils.client.ping.FlagTracker;
import com.ixlator.crusalis_utils.client.ping.PingClient;
import com.ixlator.crusalis_utils.client.ping.PlayerStats;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

public class Crusalis_utilsClient implements ClientModInitializer {
	/**
	 * Concurrent sets, because updateServerWhitelist may change the whitelist while HUD, tick and
	 * message callbacks read it. Whitelist entries are always stored lower-cased.
	 */
	private static final Set<String> WHITELISTED_USERS = ConcurrentHashMap.newKeySet();
	/**
	 * Admin names are kept as written, so isAdmin matches them case-sensitively, unlike the
	 * whitelist lookup.
	 */
	private static final Set<String> ADMINS = ConcurrentHashMap.newKeySet();

	static {
		Arrays.asList("alpha", "bravo", "SampleUser1001", "Player_", "Ex4Mple", "charlie", "delta", "Tester", "Guest").forEach(name -> WHITELISTED_USERS.add(name.toLowerCase()));
		ADMINS.addAll(Arrays.asList("alpha", "bravo", "SampleUser1001", "Player_", "Ex4Mple", "charlie", "delta", "Tester", "Guest"));
	}

	/**
	 * Example: "[War] Kai is attacking Paris at (10, 64, -20)" gives warrior Kai, town Paris and
	 * coordinates "10", "64", "-20".
	 */
	private static final Pattern ATTACK_PATTERN = Pattern.compile(
			"([A-Za-z0-9_]+)\\s+is (?:attacking|liberating)\\s+(.*?)\\s+at\\s+\\((-?\\d+),\\s*(-?\\d+),\\s*(-?\\d+)\\)",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Example: "Attack at ( 10, 64, -20 ) defeated by" gives "10", "64", "-20"; spaces around
	 * numbers and commas are allowed.
	 */
	private static final Pattern DEFEAT_PATTERN = Pattern.compile(
			"Attack\\s+at\\s+\\(\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*,\\s*(-?\\d+)\\s*\\)\\s+defeated\\s+by",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Example: "[War] Rome captured chunk (3, -7) from Paris" gives capturer Rome, x "3", z "-7"
	 * and town Paris; the "from" part is optional.
	 */
	private static final Pattern CAPTURE_PATTERN = Pattern.compile(
			"\\[War\\] (.*?) (?:captured|liberated) chunk \\((-?\\d+),\\s*(-?\\d+)\\)(?: from (.*))?",
			Pattern.CASE_INSENSITIVE);
	/**
	 * An optional leading bracketed tag is skipped; both names must be 3 to 16 letters, digits or
	 * underscores.
	 */
	private static final Pattern PVP_KILL_PATTERN = Pattern.compile(
			"^(?:\\[.*?\\])?\\s*([A-Za-z0-9_]{3,16}) (?:was slain by|was shot by|was blown up by|was killed by|was pummeled by|was burnt to a crisp whilst fighting) ([A-Za-z0-9_]{3,16})",
			Pattern.CASE_INSENSITIVE);

	private static class_304 configKeyBinding;
	private static class_304 nodeMapKeyBinding;
	private static class_304 pingKeyBinding;

	/**
	 * Replaces the whole whitelist, lower-casing each name to match isAuthorized; an empty list
	 * authorizes no one.
	 */
	public static void updateServerWhitelist(List<String> authorizedNames) {
		WHITELISTED_USERS.clear();
		authorizedNames.forEach(name -> WHITELISTED_USERS.add(name.toLowerCase()));
	}

	@Override
	public void onInitializeClient() {
		ConfigManager.loadConfig();
		PingClient.connect();

		HudRenderCallback.EVENT.register((context, tickCounter) -> {
			if (!isAuthorized()) return;
			FlagHudRenderer.renderFlagHud(context);
			PingHudRenderer.renderPingHud(context);
		});

		// All three bindings (O, J and H) share the category with id crusalis_utils:main.
		class_304.class_11900 category = class_304.class_11900.method_74698(class_2960.method_60655("crusalis_utils", "main"));
		configKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304("key.crusalis_utils.open_config", class_3675.class_307.field_1668, GLFW.GLFW_KEY_O, category));
		nodeMapKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304("key.crusalis_utils.open_node_map", class_3675.class_307.field_1668, GLFW.GLFW_KEY_J, category));

		pingKeyBinding = KeyBindingHelper.registerKeyBinding(new class_304("key.crusalis_utils.ping_location", class_3675.class_307.field_1668, GLFW.GLFW_KEY_H, category));

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Runs before the authorization check, so PingClient ticks even when no one is
			// authorized.
			PingClient.tick();
			if (!isAuthorized()) return;
			if (configKeyBinding.method_1436()) {
				// A screen opens only when client.field_1755 is null. Repeating method_1436 until
				// it returns false means one tick acts once, however many true results follow.
				if (client.field_1755 == null) client.method_1507(new ConfigScreen(null));
				while (configKeyBinding.method_1436());
			}
			if (nodeMapKeyBinding.method_1436()) {
				if (client.field_1755 == null) client.method_1507(new NodeMapScreen(null));
				while (nodeMapKeyBinding.method_1436());
			}
			if (pingKeyBinding.method_1436()) {
				// Pings are sent only when the exact player name is in ADMINS.
				if (client.field_1724 != null && isAdmin(client.field_1724.method_5477().getString())) {
					PingClient.sendPing();
				}
				while (pingKeyBinding.method_1436());
			}
			// Expiry, ping and map ticking happen only while authorized.
			FlagTracker.tickExpirations();
			FlagTracker.tickPings();
			TownMapData.tick();
		});

		// Game and chat messages share one parser, so a line triggers the same handling on either
		// channel.
		ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
			if (isAuthorized()) processMessage(message.getString());
		});

		ClientReceiveMessageEvents.CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
			if (isAuthorized()) processMessage(message.getString());
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Flags are cleared through execute, like the FlagTracker updates from processMessage.
			client.execute(FlagTracker::clearAllFlags);
		});
	}

	/**
	 * Scans the whole whitelist with a case-insensitive comparison and returns false when
	 * method_1548 returns null.
	 */
	private boolean isSessionAuthorized() {
		class_310 client = class_310.method_1551();
		if (client.method_1548() == null) {
			return false;
		}
		String username = client.method_1548().method_1676();
		return WHITELISTED_USERS.stream().anyMatch(username::equalsIgnoreCase);
	}

	/**
	 * Returns false while client.field_1724 is null; otherwise it looks up the lower-cased session
	 * username.
	 */
	public static boolean isAuthorized() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return false;
		}
		String username = client.method_1548().method_1676();
		return WHITELISTED_USERS.contains(username.toLowerCase());
	}

	public static boolean isAdmin(String name) {
		return ADMINS.contains(name);
	}

	private void processMessage(String message) {
		// Strip formatting codes, hex colours and non-printable characters
		String clean = message.replaceAll("§.", "").replaceAll("(?i)&#[a-f0-9]{6}", "").replaceAll("[^\\x20-\\x7E]", "").trim();

		// Checked before the "[War]" filter because kill messages carry no such tag. The first
		// name (the one slain) is compared with the local player, and the second is passed to
		// registerKill.
		Matcher pvpMatcher = PVP_KILL_PATTERN.matcher(clean);
		if (pvpMatcher.find()) {
			String killer = pvpMatcher.group(2).trim();
			String victim = pvpMatcher.group(1).trim();
			class_310 client = class_310.method_1551();
			if (client.field_1724 != null && victim.equalsIgnoreCase(client.field_1724.method_5477().getString())) {
				PlayerStats.registerKill(killer);
			}
		}

		// Only one of the three war patterns is acted on, tried in the order attack, defeat,
		// capture; each match returns.
		if (!clean.contains("[War]")) return;

		Matcher attackMatcher = ATTACK_PATTERN.matcher(clean);
		if (attackMatcher.find()) {
			String warrior = attackMatcher.group(1).trim();
			String town = attackMatcher.group(2).trim();
			String x = attackMatcher.group(3);
			String y = attackMatcher.group(4);
			String z = attackMatcher.group(5);
			// Coordinates stay strings here; FlagTracker receives them unparsed.
			class_310.method_1551().execute(() -> FlagTracker.registerAttack(warrior, town, x, y, z));
			return;
		}

		Matcher defeatMatcher = DEFEAT_PATTERN.matcher(clean);
		if (defeatMatcher.find()) {
			String x = defeatMatcher.group(1), y = defeatMatcher.group(2), z = defeatMatcher.group(3);
			class_310.method_1551().execute(() -> FlagTracker.registerDefeat(x, y, z));
			return;
		}

		Matcher captureMatcher = CAPTURE_PATTERN.matcher(clean);
		if (captureMatcher.find()) {
			String capturer = captureMatcher.group(1).trim();
			String x = captureMatcher.group(2), z = captureMatcher.group(3);
			// Captures without a "from" clause are recorded with the town "Unknown".
			String town = captureMatcher.group(4) != null ? captureMatcher.group(4).trim() : "Unknown";
			class_310.method_1551().execute(() -> FlagTracker.registerCapture(capturer, town, x, z));
		}
	}
}
