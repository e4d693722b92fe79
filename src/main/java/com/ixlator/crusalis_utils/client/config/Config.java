/*
 * Settings bean that Gson reads and writes as JSON. A field absent from the file keeps the
 * initializer value given here, so new settings get these defaults in old files.
 */
package com.ixlator.crusalis_utils.client.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Config {
	public boolean playFlagNoises = true;
	public boolean showAlerts = true;
	public String hudPosition = "MIDDLE_LEFT";
	/**
	 * Expiry time is in minutes, while pingDurationSeconds below is in seconds.
	 */
	public int capturedExpireMinutes = 10;
	public String authKey = "";
	public List<String> alertTowns = Arrays.asList("france", "germany", "my_town");
	public float flagHudScale = 1.0F;
	public float flagHudOpacity = 1.0F;
	public float pingHudScale = 1.0F;
	public float pingHudOpacity = 1.0F;
	public int pingDurationSeconds = 60;
	public boolean showMinimapOverlay = true;
	public boolean showMinimapCapLines = true;
	public boolean showNodeMapCapLines = true;
	public float flagBgOpacity = 0.75f;
	public float pingBgOpacity = 0.75f;
	public String pingHudPosition = "TOP_MIDDLE";
	public Map<String, Integer> kills = new HashMap<>();
	public boolean showActiveFlagsOnMap = true;
	public boolean showAllFlagWaypoints = false;
}
