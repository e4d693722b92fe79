/*
 * Keeps one shared Config instance and persists it as pretty-printed JSON in crusalis_utils.json
 * in the Fabric config directory. loadConfig either reads that file or, on first run, writes the
 * defaults. Changes made through getConfig stay in memory until saveConfig is called.
 */
package com.ixlator.crusalis_utils.client.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigManager {
	private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
	private static final File configFile = new File(FabricLoader.getInstance().getConfigDir().toFile(), "crusalis_utils.json");
	/**
	 * Starts as defaults, so getConfig before loadConfig returns a default Config.
	 */
	private static Config config = new Config();

	public static void loadConfig() {
		if (configFile.exists()) {
			try (FileReader reader = new FileReader(configFile)) {
				// On IOException, malformed JSON or an empty file the previous config stays in
				// place. Fields missing from the file keep their Config defaults.
				Config loaded = gson.fromJson(reader, Config.class);
				if (loaded != null) config = loaded;
			} catch (IOException | JsonParseException e) {
				e.printStackTrace();
			}
		} else {
			// When there is no file, the defaults are written so that one exists next time.
			saveConfig();
		}
	}

	public static void saveConfig() {
		// The file is rewritten from scratch; on an IOException the stack trace is printed and the
		// in-memory config is unchanged.
		try (FileWriter writer = new FileWriter(configFile)) {
			gson.toJson(config, writer);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Config getConfig() {
		return config;
	}
}
