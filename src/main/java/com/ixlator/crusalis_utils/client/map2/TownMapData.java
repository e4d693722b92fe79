/*
 * Keeps a client-side static cache of which town and territory own each chunk, fetched from a web
 * map server, and draws it on a map screen as coloured fills, borders and city labels;
 * capture-path segments are handed out through getters. tick or forceFetchMapData calls
 * fetchMapData, which downloads a geometry feed and a social feed on a background thread and
 * passes both bodies to processMapData. That method builds every lookup table and precomputed
 * drawing list in local collections, then replaces the shared concurrent collections one at a
 * time. The render methods and getters read those collections on the calling thread. getTownColor
 * picks each colour from per-nation overrides set through setColorOverride and from the player's
 * own town and nation.
 */
package com.ixlator.crusalis_utils.client.map2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Holds no instance state; every field is static, so all callers share one cache and one refresh
 * cycle.
 */
public class TownMapData {
    /**
     * Start time, in epoch milliseconds, of the latest fetch, set before any request runs; the
     * initial 0 makes the first tick fetch at once.
     */
    private static long lastFetchTime = 0;
    /**
     * A fetch starts only when strictly more than this many milliseconds (one minute) have passed
     * since the previous start, whether or not that fetch succeeded.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000;
    /** The web map's base URL, without a trailing slash. */
    private static final String MAP_SERVER = System.getProperty("crusalis_utils.map_server", "https://map.crusalis.net");
    /**
     * Maps a packed key from chunkKey to the name of the town that owns that chunk; chunks that
     * belong to no town have no entry.
     */
    private static final Map<Long, String> chunkToTown = new ConcurrentHashMap<>();
    /**
     * Maps a packed chunk key to the id of the territory whose geometry lists that chunk; when two
     * territories list the same chunk, the one processed last keeps it.
     */
    private static final Map<Long, String> chunkToTerritory = new ConcurrentHashMap<>();
    // Set of core chunk keys for territory cores
    private static final Set<Long> coreChunks = ConcurrentHashMap.newKeySet();

    /**
     * One territory from the geometry feed, stored in territoryData under its id; name stays null
     * and nodes stays empty when the feed lacks them.
     */
    public static class Territory {
        public String id;
        public String name;
        public List<String> nodes = new ArrayList<>();
        /**
         * Core chunk coordinates; they mean something only when hasCore is true, and are otherwise
         * both 0.
         */
        public int coreX, coreZ;
        public boolean hasCore = false;
    }

    /**
     * Territory id to parsed Territory, rebuilt on every successful refresh.
     */
    private static final Map<String, Territory> territoryData = new ConcurrentHashMap<>();

    /** Returns the map of territory id -> Territory */
    public static Map<String, Territory> getTerritoryDataCache() {
        // Returns the live concurrent map, not a copy, so a caller iterating it during a refresh
        // may see it emptied and then refilled.
        return territoryData;
    }

    /**
     * Label position for one town, placed on the core chunk of its home territory; isCapital
     * decides whether renderCityMarkers adds the icon.
     */
    public static class CityMarker {
        public String name;
        public int x, z; // Core chunk coordinates
        public boolean isCapital; // True if this is a nation capital

        public CityMarker(String name, int x, int z, boolean isCapital) {
            this.name = name;
            this.x = x;
            this.z = z;
            this.isCapital = isCapital;
        }
    }

    /**
     * Copy-on-write, so renderCityMarkers can iterate while the background refresh clears and
     * refills it; each iteration walks a fixed snapshot.
     */
    private static final List<CityMarker> cityMarkers = new CopyOnWriteArrayList<>();

    public static List<CityMarker> getCityMarkers() {
        // Returns the live list rather than a copy.
        return cityMarkers;
    }
    /**
     * Town name to its home territory id and its ally and enemy town lists, which getTownColor
     * consults.
     */
    private static final Map<String, TownRelations> townRelations = new ConcurrentHashMap<>();
    private static final Map<String, String> townNations = new ConcurrentHashMap<>(); // townName -> nationName
    private static final Map<String, NationRelations> nationRelations = new ConcurrentHashMap<>(); // nationName -> relations
    /**
     * Lower-cased player username to town name, built from the social feed's members array;
     * getPlayerTown lower-cases its argument to match.
     */
    private static final Map<String, String> playerTowns = new ConcurrentHashMap<>();

    /** Color overrides as hex strings, keyed by lowercase nation or town name. */
    private static final Map<String, String> colorOverrides = new ConcurrentHashMap<>();

    public static void clearColorOverrides() {
        // With every override removed, getTownColor falls back to relation colours for all towns.
        colorOverrides.clear();
    }

    public static void setColorOverride(String key, String hexColor) {
        // A null key or colour is ignored rather than stored; ConcurrentHashMap would reject nulls
        // in any case.
        if (key != null && hexColor != null) {
            // Keys are lower-cased here and in getColorOverride, so lookups ignore case: an
            // override set under "North" is found by asking for "NORTH".
            colorOverrides.put(key.toLowerCase(), hexColor);
        }
    }

    public static String getColorOverride(String key) {
        return key == null ? null : colorOverrides.get(key.toLowerCase());
    }

    /**
     * Relation data for one town; allies and enemies hold town names, which getTownColor compares
     * case-sensitively.
     */
    private static class TownRelations {
        String home = null; // Territory ID of home territory
        List<String> allies = new ArrayList<>();
        List<String> enemies = new ArrayList<>();
    }

    /**
     * Data for one nation; capitalTown is compared case-insensitively when capitals are marked,
     * and the lists hold nation names.
     */
    private static class NationRelations {
        String capitalTown = null; // Capital town name
        List<String> allies = new ArrayList<>();
        List<String> enemies = new ArrayList<>();
    }


    // Cache preparation for optimized rendering
    public static class TownRect {
        /**
         * Name of the town this rectangle fills; its colour is looked up at draw time from this
         * name.
         */
        public String townName;
        public int minX, minZ, maxX, maxZ; // Chunk coordinates (inclusive)

        public TownRect(String townName, int minX, int minZ, int maxX, int maxZ) {
            this.townName = townName;
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
        }
    }

    /**
     * An axis-aligned or straight line in world block coordinates. Border edges are one chunk (16
     * blocks) long with x1 <= x2 and z1 <= z2, which the render culling relies on; capture-path
     * segments join two chunk centres in either order.
     */
    public static class BorderSegment {
        public double x1, z1, x2, z2; // World coordinates

        public BorderSegment(double x1, double z1, double x2, double z2) {
            this.x1 = x1;
            this.z1 = z1;
            this.x2 = x2;
            this.z2 = z2;
        }
    }

    /**
     * Disjoint rectangles from buildTownRects that together cover exactly the chunks of each town,
     * so the world map fills far fewer rectangles than there are chunks.
     */
    private static final List<TownRect> townRects = new CopyOnWriteArrayList<>();
    /**
     * One-chunk edges where the territory on one side differs from the other side, unclaimed land
     * included.
     */
    private static final List<BorderSegment> territoryBorderEdges = new CopyOnWriteArrayList<>();
    /**
     * Built the same way as the territory edges, but comparing town ownership.
     */
    private static final List<BorderSegment> townBorderEdges = new CopyOnWriteArrayList<>();
    /**
     * Chunk-centre segments that trace, for each territory, the shortest routes from its core to
     * its nearest edge chunks.
     */
    private static final List<BorderSegment> capturePathEdges = new CopyOnWriteArrayList<>();
    /**
     * Chunk-centre segments that trace, for each town, every shortest route from the town boundary
     * to its home core, with cores acting as shortcuts across their territories.
     */
    private static final List<BorderSegment> townCapturePathEdges = new CopyOnWriteArrayList<>();

    /**
     * Cheap when no refresh is due: it only compares the clock with lastFetchTime.
     */
    public static void tick() {
        // Periodic refresh logic
        if (System.currentTimeMillis() - lastFetchTime > REFRESH_INTERVAL_MS) {
            fetchMapData();
        }
    }

    /**
     * Starts a fetch now regardless of the interval; because fetchMapData stamps lastFetchTime
     * itself, the next periodic fetch is counted from this moment.
     */
    public static void forceFetchMapData() {
        lastFetchTime = 0; // Set to 0 so that fetchMapData actually runs despite cooldown
        fetchMapData();
    }

    /**
     * Stamps the time first, so a failed fetch still holds off retries for the refresh interval.
     * The network work then runs through runAsync on the common ForkJoin pool, which keeps the
     * calling thread free.
     */
    private static void fetchMapData() {
        lastFetchTime = System.currentTimeMillis();
        CompletableFuture.runAsync(() -> {
            try {
                System.out.println("[Crusalis Utils] Fetching Map Data...");
                // A fresh cookie store for each fetch, accepting every cookie, so any session
                // cookie set by the first request is sent with the two data requests; no cookies
                // carry over between refreshes.
                CookieManager cm = new CookieManager();
                cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
                HttpClient client = HttpClient.newBuilder()
                    .cookieHandler(cm)
                    .followRedirects(HttpClient.Redirect.ALWAYS)
                    .build();
                
                String ua = "Mozilla/5.0";
                
                // 1. Warmup for session cookies
                client.send(HttpRequest.newBuilder()
                    .uri(URI.create(MAP_SERVER + "/"))
                    .header("User-Agent", ua)
                    .GET().build(), HttpResponse.BodyHandlers.discarding());

                // 2. Fetch geometry feed
                HttpResponse<String> geometryResponse = client.send(HttpRequest.newBuilder()
                    .uri(URI.create(MAP_SERVER + "/map/map/geometry.json"))
                    .header("User-Agent", ua)
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
                
                // 3. Fetch social graph
                HttpResponse<String> socialResponse = client.send(HttpRequest.newBuilder()
                    .uri(URI.create(MAP_SERVER + "/api-proxy/v1/map/social"))
                    .header("User-Agent", ua)
                    .GET().build(), HttpResponse.BodyHandlers.ofString());

                // Both feeds must answer 200, or nothing is parsed and the previous data stays in
                // place. The three sends block one after another on this background thread.
                if (geometryResponse.statusCode() == 200 && socialResponse.statusCode() == 200) {
                    processMapData(geometryResponse.body(), socialResponse.body());
                }
            } catch (Exception e) {
                // Network failures are only logged; the next attempt comes after the refresh
                // interval.
                System.err.println("[Crusalis Utils] Map fetch error: " + e.getMessage());
            }
        });
    }

    /**
     * Returns the live list; its contents change only when a refresh swaps in new segments.
     */
    public static List<BorderSegment> getTownCapturePathEdges() {
        return townCapturePathEdges;
    }

    /**
     * Parses both feeds and rebuilds every cache. All results go into local collections first, and
     * the shared static collections are replaced only after every step has succeeded, each by
     * clear followed by a bulk add. A reader therefore sees each collection's old contents, its
     * new contents, or, between the clear and the add, an empty collection.
     */
    private static void processMapData(String geoJson, String socialJson) {
        // Build into temporary local structures
        Map<Long, String> tempChunkToTown = new ConcurrentHashMap<>();
        Map<Long, String> tempChunkToTerritory = new ConcurrentHashMap<>();
        Set<Long> tempCoreChunks = ConcurrentHashMap.newKeySet();
        Map<String, TownRelations> tempTownRelations = new HashMap<>();
        Map<String, String> tempTownNations = new HashMap<>();
        Map<String, NationRelations> tempNationRelations = new HashMap<>();
        Map<String, String> tempPlayerTowns = new HashMap<>();
        Map<String, Territory> tempTerritoryData = new HashMap<>();
        List<CityMarker> tempCityMarkers = new ArrayList<>();
        List<TownRect> tempTownRects = new ArrayList<>();
        List<BorderSegment> tempTerritoryBorderEdges = new ArrayList<>();
        List<BorderSegment> tempTownBorderEdges = new ArrayList<>();
        List<BorderSegment> tempCapturePathEdges = new ArrayList<>();
        List<BorderSegment> tempTownCapturePathEdges = new ArrayList<>();
        
        Map<String, JsonObject> tempTowns = new HashMap<>();
        Map<String, JsonObject> tempFullTerritories = new HashMap<>();
        Map<String, JsonObject> tempFullChunks = new HashMap<>();

        try {
            // Both bodies must be JSON objects; anything else throws here, the refresh is
            // abandoned and the old data is kept.
            JsonObject geoFeed = JsonParser.parseString(geoJson).getAsJsonObject();
            JsonObject socialData = JsonParser.parseString(socialJson).getAsJsonObject();

            // 1. Extract pre-indexed territory geometry
            JsonObject territories = geoFeed.has("territories") ? geoFeed.getAsJsonObject("territories") : new JsonObject();
            // Territories are keyed by the property names of the geometry feed's territories
            // object, and those strings serve as territory ids everywhere else.
            for (Map.Entry<String, JsonElement> entry : territories.entrySet()) {
                tempFullTerritories.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }

            // 2. Build resident lookup map: UUID -> username
            Map<String, String> residentUUIDsToNames = new HashMap<>();
            // Residents lacking uuid or username are skipped; if a uuid repeats, the last username
            // wins.
            if (socialData.has("residents") && socialData.get("residents").isJsonArray()) {
                for (JsonElement residentEl : socialData.getAsJsonArray("residents")) {
                    JsonObject resident = residentEl.getAsJsonObject();
                    if (resident.has("uuid") && resident.has("username")) {
                        residentUUIDsToNames.put(resident.get("uuid").getAsString(), resident.get("username").getAsString());
                    }
                }
            }

            // 3. Build town lookup maps
            Map<String, JsonObject> tempFullTowns = new HashMap<>();
            Map<String, String> townUUIDsToNames = new HashMap<>();
            // Towns are keyed by uuid; a town missing its name or uuid drops out of every later
            // step.
            if (socialData.has("towns") && socialData.get("towns").isJsonArray()) {
                for (JsonElement townEl : socialData.getAsJsonArray("towns")) {
                    JsonObject townObj = townEl.getAsJsonObject();
                    if (townObj.has("uuid") && townObj.has("name")) {
                        String tUUID = townObj.get("uuid").getAsString();
                        tempFullTowns.put(tUUID, townObj);
                        townUUIDsToNames.put(tUUID, townObj.get("name").getAsString());
                    }
                }
            }
            // Each membership row is resolved through both uuid maps. A row that names an unknown
            // resident or town is dropped, and a player listed twice keeps the last town.
            if (socialData.has("members") && socialData.get("members").isJsonArray()) {
                socialData.getAsJsonArray("members").forEach(el -> {
                    JsonObject m = el.getAsJsonObject();
                    if (m.has("resident_uuid") && m.has("town_uuid")) {
                        String pName = residentUUIDsToNames.get(m.get("resident_uuid").getAsString());
                        String tName = townUUIDsToNames.get(m.get("town_uuid").getAsString());
                        if (pName != null && tName != null) tempPlayerTowns.put(pName.toLowerCase(), tName);
                    }
                });
            }

            // 4. Build resolved town definitions mapping town names -> territory IDs
            Map<String, List<String>> townTerritoryMap = new HashMap<>();
            // Links each territory id to its owning town by name. territory_id is read as a number
            // and turned into its decimal string so it can be compared with the geometry feed's
            // string keys.
            if (socialData.has("territories") && socialData.get("territories").isJsonArray()) {
                for (JsonElement el : socialData.getAsJsonArray("territories")) {
                    JsonObject socTerr = el.getAsJsonObject();
                    if (socTerr.has("town_uuid") && socTerr.has("territory_id")) {
                        String tName = townUUIDsToNames.get(socTerr.get("town_uuid").getAsString());
                        String tId = String.valueOf(socTerr.get("territory_id").getAsLong());
                        if (tName != null) {
                            townTerritoryMap.computeIfAbsent(tName, k -> new ArrayList<>()).add(tId);
                        }
                    }
                }
            }

            // Rewrites each town into a small JSON shape: home as a number, territories as id
            // strings, and empty allies and enemies arrays. Step 7 and step 9 read only the home
            // and territories parts of this shape.
            for (JsonObject fullTown : tempFullTowns.values()) {
                String townName = fullTown.get("name").getAsString();
                JsonObject normalizedTown = new JsonObject();
                // A JSON null home is left out entirely, so that town later gets no home, no city
                // marker and no town capture path.
                if (fullTown.has("home_territory_id") && !fullTown.get("home_territory_id").isJsonNull()) {
                    normalizedTown.addProperty("home", fullTown.get("home_territory_id").getAsLong());
                }
                
                JsonArray tArr = new JsonArray();
                List<String> tIds = townTerritoryMap.get(townName);
                if (tIds != null) {
                    for (String id : tIds) tArr.add(id);
                }
                normalizedTown.add("territories", tArr);
                normalizedTown.add("allies", new JsonArray());
                normalizedTown.add("enemies", new JsonArray());
                
                // Keyed by town name, so two towns that share a name collapse into whichever comes
                // last.
                tempTowns.put(townName, normalizedTown);
            }

            // 5. Build nation relations references
            if (socialData.has("nations") && socialData.get("nations").isJsonArray()) {
                Map<String, String> nationUUIDsToNames = new HashMap<>();
                for (JsonElement natEl : socialData.getAsJsonArray("nations")) {
                    JsonObject natObj = natEl.getAsJsonObject();
                    if (natObj.has("uuid") && natObj.has("name")) {
                        String nUUID = natObj.get("uuid").getAsString();
                        String nName = natObj.get("name").getAsString();
                        nationUUIDsToNames.put(nUUID, nName);
                        
                        NationRelations reln = new NationRelations();
                        // The capital is stored by town name; a capital uuid that matches no town
                        // leaves capitalTown null.
                        if (natObj.has("capital_uuid") && !natObj.get("capital_uuid").isJsonNull()) {
                            String cName = townUUIDsToNames.get(natObj.get("capital_uuid").getAsString());
                            if (cName != null) reln.capitalTown = cName;
                        }
                        tempNationRelations.put(nName, reln);
                    }
                }
                // A town whose nation_uuid matches no listed nation gets no nation entry.
                for (JsonObject socTown : tempFullTowns.values()) {
                    if (socTown.has("nation_uuid") && !socTown.get("nation_uuid").isJsonNull()) {
                        String nName = nationUUIDsToNames.get(socTown.get("nation_uuid").getAsString());
                        String tName = socTown.get("name").getAsString();
                        if (nName != null) tempTownNations.put(tName, nName);
                    }
                }
            }

            // 6. Process territories (chunk assignments + core chunks + data storage)
            for (Map.Entry<String, JsonObject> entry : tempFullTerritories.entrySet()) {
                String territoryId = entry.getKey();
                JsonObject tj = entry.getValue();
                
                Territory t = new Territory();
                t.id = territoryId;
                // Non-primitive names and non-primitive node entries are ignored.
                if (tj.has("name") && tj.get("name").isJsonPrimitive()) t.name = tj.get("name").getAsString();
                if (tj.has("nodes") && tj.get("nodes").isJsonArray()) {
                    tj.getAsJsonArray("nodes").forEach(n -> { if(n.isJsonPrimitive()) t.nodes.add(n.getAsString()); });
                }
                // coreChunk must be an array of at least two numbers, x then z; extra entries are
                // ignored, and a shorter array leaves hasCore false.
                if (tj.has("coreChunk") && tj.get("coreChunk").isJsonArray()) {
                    JsonArray core = tj.getAsJsonArray("coreChunk");
                    if (core.size() >= 2) {
                        t.coreX = core.get(0).getAsInt();
                        t.coreZ = core.get(1).getAsInt();
                        t.hasCore = true;
                        tempCoreChunks.add(chunkKey(t.coreX, t.coreZ));
                    }
                }
                if (tj.has("chunks") && tj.get("chunks").isJsonArray()) {
                    JsonArray chunks = tj.getAsJsonArray("chunks");
                    // chunks is a flat list of coordinate pairs, [x0, z0, x1, z1, ...]; an odd
                    // length throws on the final get(i + 1) and abandons the whole refresh.
                    for (int i = 0; i < chunks.size(); i += 2) {
                        int cx = chunks.get(i).getAsInt();
                        int cz = chunks.get(i + 1).getAsInt();
                        tempChunkToTerritory.put(chunkKey(cx, cz), territoryId);
                    }
                }
                tempTerritoryData.put(territoryId, t);
            }

            // 7. Build chunk-to-town map and town relations using normalized town objects
            for (Map.Entry<String, JsonObject> entry : tempTowns.entrySet()) {
                String townName = entry.getKey();
                JsonObject tObj = entry.getValue();
                
                TownRelations tr = new TownRelations();
                // home was stored as a number in step 4 and is turned back into the same decimal
                // string form that territory ids use.
                if (tObj.has("home") && tObj.get("home").isJsonPrimitive()) {
                    tr.home = String.valueOf(tObj.get("home").getAsLong());
                }
                // Every named town gets a relations entry, even one with no home or territories.
                tempTownRelations.put(townName, tr);
                
                // A town owns every chunk of each territory listed for it. If a territory is
                // listed for more than one town, whichever of those towns this HashMap iteration
                // visits last owns the chunks.
                if (tObj.has("territories") && tObj.get("territories").isJsonArray()) {
                    for (JsonElement tIdEl : tObj.getAsJsonArray("territories")) {
                        if (!tIdEl.isJsonPrimitive()) continue;
                        String tId = tIdEl.getAsString();
                        // Ids that have no geometry are skipped.
                        JsonObject fullTerr = tempFullTerritories.get(tId);
                        if (fullTerr != null && fullTerr.has("chunks") && fullTerr.get("chunks").isJsonArray()) {
                            JsonArray chunks = fullTerr.getAsJsonArray("chunks");
                            for (int i = 0; i < chunks.size(); i += 2) {
                                int cx = chunks.get(i).getAsInt();
                                int cz = chunks.get(i + 1).getAsInt();
                                tempChunkToTown.put(chunkKey(cx, cz), townName);
                            }
                        }
                    }
                }
            }

            // Build city markers using normalized town objects
            for (Map.Entry<String, TownRelations> entry : tempTownRelations.entrySet()) {
                String townName = entry.getKey();
                TownRelations tr = entry.getValue();
                
                // Only a town whose home territory is present in the geometry and has a core chunk
                // gets a marker, and the marker sits on that core chunk.
                if (tr.home != null) {
                    Territory homeTerritory = tempTerritoryData.get(tr.home);
                    if (homeTerritory != null && homeTerritory.hasCore) {
                        boolean isCapital = false;
                        String nationName = tempTownNations.get(townName);
                        if (nationName != null) {
                            NationRelations natRel = tempNationRelations.get(nationName);
                            // A town is a capital only if it has a nation and that nation's
                            // capitalTown matches its name ignoring case; equalsIgnoreCase returns
                            // false for a null capital.
                            if (natRel != null && townName.equalsIgnoreCase(natRel.capitalTown)) {
                                isCapital = true;
                            }
                        }
                        tempCityMarkers.add(new CityMarker(townName, homeTerritory.coreX, homeTerritory.coreZ, isCapital));
                    }
                }
            }

            // Calculate pre-optimized rendering structures
            Map<String, Set<Long>> chunksByTown = new HashMap<>();
            for (Map.Entry<Long, String> entry : tempChunkToTown.entrySet()) {
                chunksByTown.computeIfAbsent(entry.getValue(), k -> new HashSet<>()).add(entry.getKey());
            }
            for (Map.Entry<String, Set<Long>> entry : chunksByTown.entrySet()) {
                tempTownRects.addAll(buildTownRects(entry.getValue(), entry.getKey()));
            }

            // Pre-calculate territory border edges
            for (Map.Entry<Long, String> entry : tempChunkToTerritory.entrySet()) {
                // Unpacks the key: the arithmetic shift recovers the signed x from the high half,
                // and the int cast keeps the signed z from the low half.
                long key = entry.getKey();
                int cx = (int) (key >> 32);
                int cz = (int) key;
                String territoryId = entry.getValue();
                // World block coordinates of the chunk's corner with the smallest x and z; chunk
                // (-2, 3) starts at (-32, 48). Each of the four sides is tested against its
                // neighbour chunk, so a side shared by two different territories is added once
                // from each, giving two identical segments.
                double x1 = cx * 16.0;
                double z1 = cz * 16.0;
                
                // Up/North
                addBorderEdge(cx, cz - 1, territoryId, tempChunkToTerritory, x1, z1, x1 + 16.0, z1, tempTerritoryBorderEdges);
                // Down/South
                addBorderEdge(cx, cz + 1, territoryId, tempChunkToTerritory, x1, z1 + 16.0, x1 + 16.0, z1 + 16.0, tempTerritoryBorderEdges);
                // Left/West
                addBorderEdge(cx - 1, cz, territoryId, tempChunkToTerritory, x1, z1, x1, z1 + 16.0, tempTerritoryBorderEdges);
                // Right/East
                addBorderEdge(cx + 1, cz, territoryId, tempChunkToTerritory, x1 + 16.0, z1, x1 + 16.0, z1 + 16.0, tempTerritoryBorderEdges);
            }

            // Pre-calculate town border edges
            for (Map.Entry<Long, String> entry : tempChunkToTown.entrySet()) {
                // Uses the same four-side test against town ownership; a neighbour that belongs to
                // no town yields null, which never equals a town name, so a town's outer edge is
                // always added.
                long key = entry.getKey();
                int cx = (int) (key >> 32);
                int cz = (int) key;
                String townName = entry.getValue();
                double x1 = cx * 16.0;
                double z1 = cz * 16.0;
                
                // Up/North
                addBorderEdge(cx, cz - 1, townName, tempChunkToTown, x1, z1, x1 + 16.0, z1, tempTownBorderEdges);
                // Down/South
                addBorderEdge(cx, cz + 1, townName, tempChunkToTown, x1, z1 + 16.0, x1 + 16.0, z1 + 16.0, tempTownBorderEdges);
                // Left/West
                addBorderEdge(cx - 1, cz, townName, tempChunkToTown, x1, z1, x1, z1 + 16.0, tempTownBorderEdges);
                // Right/East
                addBorderEdge(cx + 1, cz, townName, tempChunkToTown, x1 + 16.0, z1, x1 + 16.0, z1 + 16.0, tempTownBorderEdges);
            }

            // 8. Calculate inner-territory capture path routes mapping using normalized data
            addCapturePathEdges(tempFullTerritories, tempCapturePathEdges);

            // 9. Calculate town capture path edges mapping using normalized JSON objects
            addTownCapturePathEdges(tempTowns, tempFullTerritories, tempChunkToTown, tempChunkToTerritory, tempTownCapturePathEdges);
            
            // Replace live data with the freshly built structures
            chunkToTown.clear();
            chunkToTown.putAll(tempChunkToTown);
            chunkToTerritory.clear();
            chunkToTerritory.putAll(tempChunkToTerritory);
            
            townBorderEdges.clear();
            townBorderEdges.addAll(tempTownBorderEdges);
            
            coreChunks.clear();
            coreChunks.addAll(tempCoreChunks);
            
            townRelations.clear();
            townRelations.putAll(tempTownRelations);
            
            territoryData.clear();
            territoryData.putAll(tempTerritoryData);
            
            cityMarkers.clear();
            cityMarkers.addAll(tempCityMarkers);
            
            townNations.clear();
            townNations.putAll(tempTownNations);
            
            nationRelations.clear();
            nationRelations.putAll(tempNationRelations);
            
            playerTowns.clear();
            playerTowns.putAll(tempPlayerTowns);
            
            townRects.clear();
            townRects.addAll(tempTownRects);
            
            territoryBorderEdges.clear();
            territoryBorderEdges.addAll(tempTerritoryBorderEdges);
            
            capturePathEdges.clear();
            capturePathEdges.addAll(tempCapturePathEdges);
            
            townCapturePathEdges.clear();
            townCapturePathEdges.addAll(tempTownCapturePathEdges);

        } catch (Exception e) {
            // Exceptions reach here only from the parsing and building steps, which all run before
            // the replacement block, so the previously loaded data stays in place.
            e.printStackTrace();
        }
    }

    private static void collectMapEntries(JsonElement element, Map<String, JsonObject> towns, Map<String, JsonObject> territories, Map<String, JsonObject> chunks, Map<String, String> playerTowns, String keyName) {
        if (element == null) return;
        
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            if (obj.has("towns") && obj.has("uuid") && obj.get("towns").isJsonArray()) {
                towns.put(keyName, obj);
            } else if (obj.has("territories") && obj.has("uuid") && obj.get("territories").isJsonArray()) {
                territories.put(keyName, obj);
            } else if (obj.has("chunks") && obj.get("chunks").isJsonArray()) {
                chunks.put(keyName, obj);
            } else if (obj.has("name") && obj.has("town") && 
                       obj.get("name").isJsonPrimitive() && obj.get("town").isJsonPrimitive()) {
                playerTowns.put(obj.get("name").getAsString().toLowerCase(), obj.get("town").getAsString());
            }
            
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                collectMapEntries(entry.getValue(), towns, territories, chunks, playerTowns, entry.getKey());
            }
        } else if (element.isJsonArray()) {
            JsonArray arr = element.getAsJsonArray();
            for (JsonElement child : arr) {
                collectMapEntries(child, towns, territories, chunks, playerTowns, keyName);
            }
        }
    }

    private static long chunkKey(int x, int z) {
        // Packs chunk x into the high 32 bits and z into the low 32 bits. The mask stops a
        // negative z from sign-extending over x: chunkKey(3, -1) is 0x00000003FFFFFFFF, (int)(key
        // >> 32) gives back 3, and (int) key gives back -1.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static String getTownAt(int chunkX, int chunkZ) {
        // Null for an unclaimed chunk, or for any chunk before the first successful refresh.
        return chunkToTown.get(chunkKey(chunkX, chunkZ));
    }

    /** Returns the territory ID at the given chunk coordinates, or null if none */
    public static String getTerritoryAt(int chunkX, int chunkZ) {
        return chunkToTerritory.get(chunkKey(chunkX, chunkZ));
    }

    /** Returns true if the given chunk is a territory core chunk */
    public static boolean isCoreChunk(int chunkX, int chunkZ) {
        return coreChunks.contains(chunkKey(chunkX, chunkZ));
    }

    private static void addBorderEdge(int neighborX, int neighborZ, String ownerId, Map<Long, String> chunkMap, double x1, double z1, double x2, double z2, List<BorderSegment> edges) {
        // The side is added only when the neighbour's owner differs. A missing neighbour yields
        // null, which Objects.equals treats as different from any real owner.
        String neighborOwnerId = chunkMap.get(chunkKey(neighborX, neighborZ));
        if (!Objects.equals(ownerId, neighborOwnerId)) {
            edges.add(new BorderSegment(x1, z1, x2, z2));
        }
    }


    /**
     * For each territory whose chunk list contains its core, finds the edge chunks, meaning those
     * missing any of their four neighbours inside the territory. A breadth-first search from the
     * core then gives each chunk a parent on a shortest four-way path, and the parent chains are
     * drawn from every edge chunk tied for the shortest distance. In a solid 5x5 block centred on
     * its core, the four side-middle chunks are 2 steps away and the corners 4, so four
     * two-segment paths are drawn.
     */
    private static void addCapturePathEdges(Map<String, JsonObject> fullTerritories, List<BorderSegment> edges) {
        for (JsonObject jt : fullTerritories.values()) {
            // A territory without chunks or coreChunk gets no path.
            if (!jt.has("chunks") || !jt.has("coreChunk")) continue;
            
            JsonArray chunksArr = jt.getAsJsonArray("chunks");
            JsonArray coreChunkArr = jt.getAsJsonArray("coreChunk");
            if (coreChunkArr.size() < 2) continue;
            
            long coreKey = chunkKey(coreChunkArr.get(0).getAsInt(), coreChunkArr.get(1).getAsInt());
            
            Set<Long> chunkSet = new HashSet<>();
            for (int i = 0; i < chunksArr.size(); i += 2) {
                int cx = chunksArr.get(i).getAsInt();
                int cz = chunksArr.get(i + 1).getAsInt();
                chunkSet.add(chunkKey(cx, cz));
            }
            
            // A core that lies outside its own territory's chunk list gives no path.
            if (!chunkSet.contains(coreKey)) continue;
            
            Set<Long> edgeChunks = new HashSet<>();
            for (long key : chunkSet) {
                int cx = (int) (key >> 32);
                int cz = (int) key;
                if (!chunkSet.contains(chunkKey(cx + 1, cz)) ||
                    !chunkSet.contains(chunkKey(cx - 1, cz)) ||
                    !chunkSet.contains(chunkKey(cx, cz + 1)) ||
                    !chunkSet.contains(chunkKey(cx, cz - 1))) {
                    edgeChunks.add(key);
                }
            }
            
            // parent maps each reached chunk to the neighbour it was first reached from. The core
            // has no entry, and that ends the walks below.
            Map<Long, Long> parent = new HashMap<>();
            Queue<Long> queue = new LinkedList<>();
            Set<Long> visited = new HashSet<>();
            
            queue.add(coreKey);
            visited.add(coreKey);
            
            while (!queue.isEmpty()) {
                long curr = queue.poll();
                int cx = (int) (curr >> 32);
                int cz = (int) curr;
                
                long[] neighbors = {
                    chunkKey(cx + 1, cz),
                    chunkKey(cx - 1, cz),
                    chunkKey(cx, cz + 1),
                    chunkKey(cx, cz - 1)
                };
                
                // The fixed neighbour order (east, west, south, north) decides which of several
                // equally short parents a chunk records.
                for (long nb : neighbors) {
                    if (chunkSet.contains(nb) && !visited.contains(nb)) {
                        visited.add(nb);
                        parent.put(nb, curr);
                        queue.add(nb);
                    }
                }
            }
            
            int minDist = Integer.MAX_VALUE;
            List<Long> closest = new ArrayList<>();
            for (long edge : edgeChunks) {
                // Distance is the number of parent hops back to the core. An edge chunk cut off
                // from the core is never reached, so both it and the core itself come out as 0 and
                // are skipped by the dist > 0 test.
                int dist = 0;
                long curr = edge;
                while (parent.containsKey(curr)) {
                    curr = parent.get(curr);
                    dist++;
                }
                if (dist > 0) {
                    if (dist < minDist) {
                        minDist = dist;
                        closest.clear();
                        closest.add(edge);
                    } else if (dist == minDist) {
                        closest.add(edge);
                    }
                }
            }
            
            // Each tied chunk's chain is drawn in full, so chains that share a stretch near the
            // core add those segments more than once.
            for (long start : closest) {
                long curr = start;
                while (parent.containsKey(curr)) {
                    long prev = parent.get(curr);
                    
                    int cx1 = (int) (curr >> 32);
                    int cz1 = (int) curr;
                    int cx2 = (int) (prev >> 32);
                    int cz2 = (int) prev;
                    
                    // Segments join chunk centres: chunk 2 spans blocks 32 to 47, so its centre is
                    // 2 * 16 + 8 = 40.
                    double px1 = cx1 * 16.0 + 8.0;
                    double pz1 = cz1 * 16.0 + 8.0;
                    double px2 = cx2 * 16.0 + 8.0;
                    double pz2 = cz2 * 16.0 + 8.0;
                    
                    edges.add(new BorderSegment(px1, pz1, px2, pz2));
                    curr = prev;
                }
            }
        }
    }


    /**
     * For each town, draws every shortest route from the town's boundary to the core of its home
     * territory, counted in chunk steps over all chunks of the town's territories. Boundary chunks
     * start at distance 1, and a step to a four-way neighbour inside the town costs 1. Reaching
     * any territory core lets the search jump, at no cost, to every other town chunk of the
     * territory that holds that core. Each chunk keeps the set of all predecessors that give its
     * best distance, and a breadth-first walk back from the capital core draws each predecessor
     * link once.
     */
    private static void addTownCapturePathEdges(Map<String, JsonObject> jsonTowns, Map<String, JsonObject> fullTerritories, Map<Long, String> chunkToTown, Map<Long, String> chunkToTerritory, List<BorderSegment> edges) {
        Map<String, Long> territoryToCore = new HashMap<>();
        Map<String, List<Long>> territoryToChunks = new HashMap<>();
        
        for (Map.Entry<String, JsonObject> entry : fullTerritories.entrySet()) {
            JsonObject jt = entry.getValue();
            if (jt.has("coreChunk")) {
                JsonArray coreChunkArr = jt.getAsJsonArray("coreChunk");
                if (coreChunkArr.size() >= 2) {
                    territoryToCore.put(entry.getKey(), chunkKey(coreChunkArr.get(0).getAsInt(), coreChunkArr.get(1).getAsInt()));
                }
            }
            if (jt.has("chunks")) {
                JsonArray chunksArr = jt.getAsJsonArray("chunks");
                List<Long> chunks = new ArrayList<>();
                for (int i = 0; i < chunksArr.size(); i += 2) {
                    chunks.add(chunkKey(chunksArr.get(i).getAsInt(), chunksArr.get(i + 1).getAsInt()));
                }
                territoryToChunks.put(entry.getKey(), chunks);
            }
        }

        // Holds the cores of all territories, including those of other towns; only chunks inside
        // the town are ever popped, so only cores inside the town act as shortcuts.
        Set<Long> allCores = new HashSet<>(territoryToCore.values());

        for (Map.Entry<String, JsonObject> entry : jsonTowns.entrySet()) {
            String townName = entry.getKey();
            JsonObject obj = entry.getValue();
            // A town needs a numeric home with a known core, and that core must lie in one of the
            // town's own territories; otherwise no path is drawn for it.
            if (!obj.has("home") || !obj.get("home").isJsonPrimitive()) continue;
            String homeTerritoryId = String.valueOf(obj.get("home").getAsLong());
            
            if (!territoryToCore.containsKey(homeTerritoryId)) continue;
            long capitalCoreChunk = territoryToCore.get(homeTerritoryId);
            
            Set<Long> townChunks = new HashSet<>();
            if (obj.has("territories")) {
                JsonArray tArr = obj.getAsJsonArray("territories");
                for (JsonElement tEl : tArr) {
                    // Step 4 stored these ids as strings, so getAsString returns them unchanged;
                    // ids without geometry add nothing.
                    String tId = tEl.getAsString();
                    if (territoryToChunks.containsKey(tId)) {
                        townChunks.addAll(territoryToChunks.get(tId));
                    }
                }
            }
            if (!townChunks.contains(capitalCoreChunk)) continue;
            
            Map<Long, Integer> dist = new HashMap<>();
            Map<Long, Set<Long>> parents = new HashMap<>();
            PriorityQueue<long[]> pq = new PriorityQueue<>(Comparator.comparingLong(a -> a[0]));
            
            // Seeds a multi-source search: every chunk with a four-way neighbour outside the town
            // starts at distance 1.
            for (long chunk : townChunks) {
                int cx = (int) (chunk >> 32);
                int cz = (int) chunk;
                boolean isBoundary = false;
                long[] neighbors = {
                    chunkKey(cx + 1, cz), chunkKey(cx - 1, cz), chunkKey(cx, cz + 1), chunkKey(cx, cz - 1)
                };
                for (long nb : neighbors) {
                    if (!townChunks.contains(nb)) { isBoundary = true; break; }
                }
                if (isBoundary) {
                    dist.put(chunk, 1);
                    pq.add(new long[]{1, chunk});
                }
            }
            
            // Holds the capital core's distance once it has been popped. The queue holds
            // {distance, chunk} pairs ordered by distance.
            int capitalDist = Integer.MAX_VALUE;
            while (!pq.isEmpty()) {
                long[] curr = pq.poll();
                int d = (int) curr[0];
                long cc = curr[1];
                // A pair whose distance is larger than the best one recorded for its chunk is
                // stale and is dropped.
                if (d > dist.getOrDefault(cc, Integer.MAX_VALUE)) continue;
                if (d > capitalDist) break;  // Already popped the capital chunk; no shorter path exists
                // The capital's distance is recorded, but the capital is not expanded, since
                // routes are only needed up to it.
                if (cc == capitalCoreChunk) { capitalDist = d; continue; }
                int cx = (int) (cc >> 32);
                int cz = (int) cc;
                long[] neighbors = {chunkKey(cx + 1, cz), chunkKey(cx - 1, cz), chunkKey(cx, cz + 1), chunkKey(cx, cz - 1)};
                for (long nb : neighbors) {
                    if (townChunks.contains(nb)) {
                        int nextDist = d + 1;
                        // An equal distance adds one more predecessor instead of replacing the
                        // set, which is how ties produce several drawn routes; a strictly shorter
                        // distance resets the set and queues the chunk again.
                        if (nextDist <= dist.getOrDefault(nb, Integer.MAX_VALUE)) {
                            if (nextDist < dist.getOrDefault(nb, Integer.MAX_VALUE)) {
                                dist.put(nb, nextDist);
                                parents.put(nb, new HashSet<>());
                                pq.add(new long[]{nextDist, nb});
                            }
                            parents.computeIfAbsent(nb, k -> new HashSet<>()).add(cc);
                        }
                    }
                }
                
                // Zero-cost shortcut: from a core at distance d, every other town chunk of the
                // territory that chunkToTerritory assigns to that core gets distance d, with the
                // core as predecessor. For example, a boundary chunk at 1 has a neighbouring core
                // at 2, so a far chunk in that core's territory is also at 2.
                if (allCores.contains(cc)) {
                    String nearTerritory = chunkToTerritory.get(cc);
                    if (nearTerritory != null && territoryToChunks.containsKey(nearTerritory)) {
                        for (long sibChunk : territoryToChunks.get(nearTerritory)) {
                            if (sibChunk == cc || !townChunks.contains(sibChunk)) continue;
                            int siblingDist = d;
                            if (siblingDist <= dist.getOrDefault(sibChunk, Integer.MAX_VALUE)) {
                                if (siblingDist < dist.getOrDefault(sibChunk, Integer.MAX_VALUE)) {
                                    dist.put(sibChunk, siblingDist);
                                    parents.put(sibChunk, new HashSet<>());
                                    pq.add(new long[]{siblingDist, sibChunk});
                                }
                                parents.computeIfAbsent(sibChunk, k -> new HashSet<>()).add(cc);
                            }
                        }
                    }
                }
            }
            
            // No route is drawn when the capital core was never reached, for instance when no
            // boundary chunk connects to it.
            if (dist.containsKey(capitalCoreChunk)) {
                Queue<Long> queue = new LinkedList<>();
                Set<Long> visited = new HashSet<>();
                // Segment keys are checked in both directions, so a link is drawn once however it
                // is met. Shortcut links join a core to a sibling chunk that may be far away,
                // which gives long straight segments.
                Set<String> drawnSegments = new HashSet<>();
                queue.add(capitalCoreChunk);
                visited.add(capitalCoreChunk);
                
                while (!queue.isEmpty()) {
                    long curr = queue.poll();
                    Set<Long> pSet = parents.get(curr);
                    if (pSet != null) {
                        for (long prev : pSet) {
                            int cx1 = (int) (curr >> 32);
                            int cz1 = (int) curr;
                            int cx2 = (int) (prev >> 32);
                            int cz2 = (int) prev;
                            
                            String segKey1 = cx1 + "," + cz1 + "-" + cx2 + "," + cz2;
                            String segKey2 = cx2 + "," + cz2 + "-" + cx1 + "," + cz1;
                            
                            if (!drawnSegments.contains(segKey1) && !drawnSegments.contains(segKey2)) {
                                drawnSegments.add(segKey1);
                                double px1 = cx1 * 16.0 + 8.0;
                                double pz1 = cz1 * 16.0 + 8.0;
                                double px2 = cx2 * 16.0 + 8.0;
                                double pz2 = cz2 * 16.0 + 8.0;
                                edges.add(new BorderSegment(px1, pz1, px2, pz2));
                            }
                            
                            // Predecessors are walked breadth-first, each chunk at most once, so
                            // every chunk on any shortest route is visited and its links drawn.
                            if (!visited.contains(prev)) {
                                visited.add(prev);
                                queue.add(prev);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Splits a town's chunks into rows by z, sorted by the TreeMap, sorts each row's x values, and
     * cuts them into runs of consecutive x. The runs are then sorted by start x, end x and z, and
     * a run extends the current rectangle when it has the same x span and lies on the next z row.
     * For chunks (0,0), (1,0), (0,1), (1,1) and (3,1), the runs are 0..1 at z 0, 0..1 at z 1 and
     * 3..3 at z 1, giving one 2x2 rectangle and one 1x1 rectangle.
     */
    private static List<TownRect> buildTownRects(Set<Long> chunks, String townName) {
        Map<Integer, List<Integer>> rows = new TreeMap<>();
        for (long key : chunks) {
            int cx = (int) (key >> 32);
            int cz = (int) key;
            rows.computeIfAbsent(cz, k -> new ArrayList<>()).add(cx);
        }

        for (List<Integer> xs : rows.values()) {
            Collections.sort(xs);
        }

        class Run {
            int startX, endX, z;
            Run(int startX, int endX, int z) {
                this.startX = startX;
                this.endX = endX;
                this.z = z;
            }
        }

        List<Run> runs = new ArrayList<>();
        for (Map.Entry<Integer, List<Integer>> entry : rows.entrySet()) {
            int z = entry.getKey();
            List<Integer> xs = entry.getValue();
            if (xs.isEmpty()) continue;

            int start = xs.get(0);
            int end = start;
            for (int i = 1; i < xs.size(); i++) {
                int x = xs.get(i);
                // The x values come from a set and are therefore unique, so a sorted value that is
                // not end + 1 marks a gap and starts a new run.
                if (x == end + 1) {
                    end = x;
                } else {
                    runs.add(new Run(start, end, z));
                    start = x;
                    end = x;
                }
            }
            runs.add(new Run(start, end, z));
        }

        List<TownRect> resultRects = new ArrayList<>();
        if (runs.isEmpty()) return resultRects;

        // Sorting by span first places runs with equal x spans next to each other in z order, so
        // the single pass below can merge vertical stacks.
        runs.sort(Comparator.comparing((Run r) -> r.startX)
                .thenComparing(r -> r.endX)
                .thenComparing(r -> r.z));

        Run current = runs.get(0);
        int currentMinZ = current.z;
        int currentMaxZ = current.z;

        for (int i = 1; i < runs.size(); i++) {
            Run next = runs.get(i);
            if (next.startX == current.startX && next.endX == current.endX && next.z == currentMaxZ + 1) {
                currentMaxZ = next.z;
            } else {
                resultRects.add(new TownRect(townName, current.startX, currentMinZ, current.endX, currentMaxZ));
                current = next;
                currentMinZ = current.z;
                currentMaxZ = current.z;
            }
        }
        // The last open rectangle is flushed after the loop.
        resultRects.add(new TownRect(townName, current.startX, currentMinZ, current.endX, currentMaxZ));
        return resultRects;
    }

    /**
     * Fills each cached town rectangle that overlaps the view, then chunk grid lines when zoomed
     * in far enough, then a darker square on the chunk at field_1724's position. World maps to
     * screen as half the screen size plus (world - centre) * pixelsPerBlock: with centreX 100,
     * width 800 and 0.5 px per block, world x 0 lands at 400 + (0 - 100) * 0.5 = 350.
     */
    public static void renderWorldMapRectangles(class_332 gui, double centerX, double centerZ, double pixelsPerBlock, int screenW, int screenH, String playerName) {
        // Below 0.04 px per block a chunk is under one pixel wide (16 * 0.04 = 0.64), and the
        // whole pass is skipped, grid and highlight included.
        if (townRects.isEmpty() || pixelsPerBlock < 0.04) return;

        String playerTown = getPlayerTown(playerName);

        // Visible world bounds: half the screen in pixels, divided by pixels per block, gives half
        // the view in blocks.
        double minWorldX = centerX - (screenW / 2.0) / pixelsPerBlock;
        double maxWorldX = centerX + (screenW / 2.0) / pixelsPerBlock;
        double minWorldZ = centerZ - (screenH / 2.0) / pixelsPerBlock;
        double maxWorldZ = centerZ + (screenH / 2.0) / pixelsPerBlock;

        // Two chunks of margin, so rectangles just off-screen are still drawn.
        double padding = 16.0 * 2;
        minWorldX -= padding;
        maxWorldX += padding;
        minWorldZ -= padding;
        maxWorldZ += padding;

        for (TownRect rect : townRects) {
            double worldMinX = rect.minX * 16.0;
            double worldMinZ = rect.minZ * 16.0;
            // maxX and maxZ are inclusive chunk indices, so the far world edge lies one chunk
            // further out.
            double worldMaxX = (rect.maxX + 1) * 16.0;
            double worldMaxZ = (rect.maxZ + 1) * 16.0;

            if (worldMaxX < minWorldX || worldMinX > maxWorldX || worldMaxZ < minWorldZ || worldMinZ > maxWorldZ) {
                continue;
            }

            int color = getTownColor(playerTown, rect.townName);
            // A colour of 0 from getTownColor means the rectangle is not drawn.
            if (color == 0) continue;

            int x1 = (int) Math.round(screenW / 2.0 + (worldMinX - centerX) * pixelsPerBlock);
            int y1 = (int) Math.round(screenH / 2.0 + (worldMinZ - centerZ) * pixelsPerBlock);
            int x2 = (int) Math.round(screenW / 2.0 + (worldMaxX - centerX) * pixelsPerBlock);
            int y2 = (int) Math.round(screenH / 2.0 + (worldMaxZ - centerZ) * pixelsPerBlock);

            // At tiny zoom, rounding can collapse a rectangle; it is kept at least one pixel wide
            // and tall.
            if (x2 <= x1) x2 = x1 + 1;
            if (y2 <= y1) y2 = y1 + 1;

            gui.method_25294(x1, y1, x2, y2, color);
        }

        // Grid lines appear from 0.45 px per block, where a chunk is about 7 px wide; their colour
        // is black with alpha 0x33.
        if (pixelsPerBlock >= 0.45) {
            int lineColor = 0x33000000;

            // The chunk index range covers the unpadded view, rounded outward, and each chunk
            // boundary gets a one-pixel line across the whole screen.
            int minCX = (int) Math.floor((centerX - (screenW / 2.0) / pixelsPerBlock) / 16.0);
            int maxCX = (int) Math.ceil((centerX + (screenW / 2.0) / pixelsPerBlock) / 16.0);
            int minCZ = (int) Math.floor((centerZ - (screenH / 2.0) / pixelsPerBlock) / 16.0);
            int maxCZ = (int) Math.ceil((centerZ + (screenH / 2.0) / pixelsPerBlock) / 16.0);

            for (int cx = minCX; cx <= maxCX; cx++) {
                int sx = (int) Math.round(screenW / 2.0 + (cx * 16.0 - centerX) * pixelsPerBlock);
                gui.method_25294(sx, 0, sx + 1, screenH, lineColor);
            }
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                int sy = (int) Math.round(screenH / 2.0 + (cz * 16.0 - centerZ) * pixelsPerBlock);
                gui.method_25294(0, sy, screenW, sy + 1, lineColor);
            }
        }

        class_310 client = class_310.method_1551();
        if (client.field_1724 != null) {
            // Chunk of the position read from field_1724; floor keeps negative coordinates right,
            // so x -1 falls in chunk -1, not chunk 0.
            int pCX = (int) Math.floor(client.field_1724.method_23317() / 16.0);
            int pCZ = (int) Math.floor(client.field_1724.method_23321() / 16.0);

            // Rough screen culling check
            if (pCX >= minWorldX / 16.0 - 1 && pCX <= maxWorldX / 16.0 + 1 &&
                pCZ >= minWorldZ / 16.0 - 1 && pCZ <= maxWorldZ / 16.0 + 1) {
                int x1 = (int) Math.round(screenW / 2.0 + ((pCX * 16.0) - centerX) * pixelsPerBlock);
                int y1 = (int) Math.round(screenH / 2.0 + ((pCZ * 16.0) - centerZ) * pixelsPerBlock);
                int x2 = (int) Math.round(screenW / 2.0 + (((pCX + 1) * 16.0) - centerX) * pixelsPerBlock);
                int y2 = (int) Math.round(screenH / 2.0 + (((pCZ + 1) * 16.0) - centerZ) * pixelsPerBlock);
                gui.method_25294(x1, y1, Math.max(x2, x1 + 1), Math.max(y2, y1 + 1), 0x44000000);
            }
        }
    }

    public static List<BorderSegment> getCapturePathEdges() {
        return capturePathEdges;
    }

    /**
     * Draws each territory border segment near the view as a 2-pixel-thick black bar. A segment
     * whose ends map to the same screen column is treated as vertical and widened by one pixel on
     * each side; any other segment is widened vertically instead.
     */
    public static void renderTerritoryBorders(class_332 gui, double centerX, double centerZ, double pixelsPerBlock, int screenW, int screenH) {
        if (territoryBorderEdges.isEmpty()) return;

        double minWorldX = centerX - (screenW / 2.0) / pixelsPerBlock - 16.0 * 2;
        double maxWorldX = centerX + (screenW / 2.0) / pixelsPerBlock + 16.0 * 2;
        double minWorldZ = centerZ - (screenH / 2.0) / pixelsPerBlock - 16.0 * 2;
        double maxWorldZ = centerZ + (screenH / 2.0) / pixelsPerBlock + 16.0 * 2;

        int cx = screenW / 2;
        int cy = screenH / 2;
        int color = 0xFF000000;

        for (BorderSegment edge : territoryBorderEdges) {
            // Culling relies on x1 <= x2 and z1 <= z2, which holds for the border edges
            // processMapData builds; the margin is two chunks.
            if (edge.x2 < minWorldX || edge.x1 > maxWorldX || edge.z2 < minWorldZ || edge.z1 > maxWorldZ) {
                continue;
            }

            double sx1 = cx + (edge.x1 - centerX) * pixelsPerBlock;
            double sy1 = cy + (edge.z1 - centerZ) * pixelsPerBlock;
            double sx2 = cx + (edge.x2 - centerX) * pixelsPerBlock;
            double sy2 = cy + (edge.z2 - centerZ) * pixelsPerBlock;
            
            // The cast truncates toward zero rather than rounding, unlike the rectangle fill.
            int ix1 = (int) sx1;
            int iy1 = (int) sy1;
            int ix2 = (int) sx2;
            int iy2 = (int) sy2;

            if (ix1 == ix2) {
                // Vertical line, 2px wide
                gui.method_25294(ix1 - 1, iy1, ix2 + 1, iy2, color);
            } else {
                // Horizontal line, 2px tall
                gui.method_25294(ix1, iy1 - 1, ix2, iy2 + 1, color);
            }
        }
    }

    /**
     * Draws town edges the same way as renderTerritoryBorders, but 4 pixels thick;
     * renderWorldMapScreenSpace calls it after the territory borders, so town lines cover them.
     */
    public static void renderTownBorders(class_332 gui, double centerX, double centerZ, double pixelsPerBlock, int screenW, int screenH) {
        if (townBorderEdges.isEmpty()) return;

        double minWorldX = centerX - (screenW / 2.0) / pixelsPerBlock - 16.0 * 2;
        double maxWorldX = centerX + (screenW / 2.0) / pixelsPerBlock + 16.0 * 2;
        double minWorldZ = centerZ - (screenH / 2.0) / pixelsPerBlock - 16.0 * 2;
        double maxWorldZ = centerZ + (screenH / 2.0) / pixelsPerBlock + 16.0 * 2;

        int cx = screenW / 2;
        int cy = screenH / 2;
        int color = 0xFF000000;

        for (BorderSegment edge : townBorderEdges) {
            if (edge.x2 < minWorldX || edge.x1 > maxWorldX || edge.z2 < minWorldZ || edge.z1 > maxWorldZ) {
                continue;
            }

            double sx1 = cx + (edge.x1 - centerX) * pixelsPerBlock;
            double sy1 = cy + (edge.z1 - centerZ) * pixelsPerBlock;
            double sx2 = cx + (edge.x2 - centerX) * pixelsPerBlock;
            double sy2 = cy + (edge.z2 - centerZ) * pixelsPerBlock;
            
            int ix1 = (int) sx1;
            int iy1 = (int) sy1;
            int ix2 = (int) sx2;
            int iy2 = (int) sy2;

            if (ix1 == ix2) {
                // Vertical line: town borders are drawn thicker to look more prominent
                gui.method_25294(ix1 - 2, iy1, ix2 + 2, iy2, color);
            } else {
                // Horizontal line
                gui.method_25294(ix1, iy1 - 2, ix2, iy2 + 2, color);
            }
        }
    }

    /**
     * Returns an ARGB colour with alpha 0x77 for the target town. In order, it checks an override
     * for the town's nation; then whether the town is the player's own or in the player's nation
     * (green); then a nation or town ally (blue) or enemy (red); otherwise it returns yellow. An
     * override has "#" removed and "77" prefixed before hex parsing, so "#3366CC" becomes
     * 0x773366CC.
     */
    private static int getTownColor(String playerTown, String targetTown) {
        String nation = townNations.get(targetTown);
        
        // 1. Check the nation's color override
        if (nation != null) {
            String nationOverride = getColorOverride(nation);
            if (nationOverride != null && !nationOverride.isEmpty()) {
                try {
                    // A value that fails to parse is ignored, and the checks below continue.
                    String hex = nationOverride.replace("#", "");
                    return (int) Long.parseLong("77" + hex, 16);
                } catch (Exception ignored) {}
            }
        }

        // Fallback: exact-key nation override with a 6-digit hex value
        if (nation != null && colorOverrides.containsKey(nation)) {
            String hex = colorOverrides.get(nation);
            try {
                hex = hex.replace("#", "");
                // On this path, only a six-digit value is accepted.
                if (hex.length() == 6) return (int) Long.parseLong("77" + hex, 16);
            } catch (Exception ignored) {}
        }

        // With no known player town, every town without a nation override comes out yellow.
        if (playerTown != null) {
            if (playerTown.equalsIgnoreCase(targetTown)) {
                return 0x7700FF00;
            }
            
            String playerNation = townNations.get(playerTown);
            // If player town isn't in a nation, it might BE a nation.
            if (playerNation == null && nationRelations.containsKey(playerTown)) {
                playerNation = playerTown;
            }

            // A target with no nation never matches here, because equalsIgnoreCase returns false
            // for null.
            if (playerNation != null && playerNation.equalsIgnoreCase(nation)) {
                return 0x7700FF00;
            }

            if (playerNation != null) {
                NationRelations natRel = nationRelations.get(playerNation);
                if (natRel != null && nation != null) {
                    // Nation relations are checked before town relations, so a nation ally that is
                    // also listed as a town enemy stays blue.
                    if (natRel.allies.contains(nation)) return 0x770000FF;
                    if (natRel.enemies.contains(nation)) return 0x77FF0000;
                }
            }

            TownRelations relData = townRelations.get(playerTown);
            if (relData != null) {
                if (relData.allies.contains(targetTown)) return 0x770000FF;
                if (relData.enemies.contains(targetTown)) return 0x77FF0000;
            }
        }

        return 0x77FFFF00;
    }

    public static List<String> getNationNames() {
        // Returns a copy of the known nation names in no defined order, so the caller can keep or
        // change it.
        return new ArrayList<>(nationRelations.keySet());
    }

    /**
     * Returns 0 when there is no data or the chunk is unclaimed; otherwise returns the owning
     * town's relation colour for this player.
     */
    public static int getChunkColor(int cx, int cz, String playerName) {
        if (chunkToTown.isEmpty()) return 0;

        long key = chunkKey(cx, cz);
        String townName = chunkToTown.get(key);

        if (townName == null) return 0;

        int baseColor = getRelationColor(playerName, townName);

        // Darker shade if this is the player's current chunk
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            int pcx = (int) Math.floor(mc.field_1724.method_23317() / 16.0);
            int pcz = (int) Math.floor(mc.field_1724.method_23321() / 16.0);
            if (cx == pcx && cz == pcz) {
                // Scales red, green and blue by 0.7 and keeps alpha: 0x7700FF00 becomes
                // 0x7700B200, since 255 * 0.7 = 178.5 truncates to 178 (0xB2).
                int a = (baseColor >> 24) & 0xFF;
                int r = (baseColor >> 16) & 0xFF;
                int g = (baseColor >> 8) & 0xFF;
                int b = baseColor & 0xFF;
                double m = 0.7;
                return (a << 24) | ((int) (r * m) << 16) | ((int) (g * m) << 8) | (int) (b * m);
            }
        }

        return baseColor;
    }

    public static String getPlayerTown(String playerName) {
        if (playerName == null) return null;
        // An unknown player, or any player before the first refresh, has no town: null.
        return playerTowns.get(playerName.toLowerCase());
    }

    /**
     * Looks up the town name with exact case; returns null for a town without a nation.
     */
    public static String getNationForTown(String townName) {
        if (townName == null) return null;
        return townNations.get(townName);
    }

    /**
     * Draws each city's name centred on its core chunk, with the capital's icon above a capital,
     * for the node map and the world map alike.
     */
    public static void renderCityMarkers(class_332 gui, class_327 tr, double centerX, double centerZ, double scale, int screenW, int screenH) {
        // View bounds in world blocks; markers up to 100 blocks beyond them still pass the check
        // below.
        double minX = centerX - (screenW / 2.0) / scale;
        double maxX = centerX + (screenW / 2.0) / scale;
        double minZ = centerZ - (screenH / 2.0) / scale;
        double maxZ = centerZ + (screenH / 2.0) / scale;

        for (CityMarker m : cityMarkers) {
            // Marker x and z are chunk indices, so the anchor is the chunk's corner with the
            // smallest x and z.
            double wx = m.x * 16.0;
            double wz = m.z * 16.0;

            if (wx < minX - 100 || wx > maxX + 100 || wz < minZ - 100 || wz > maxZ + 100) continue;

            int sx = (int)(screenW / 2.0 + (wx - centerX) * scale);
            int sz = (int)(screenH / 2.0 + (wz - centerZ) * scale);
            // Chunk width on screen, at least 1 pixel; half of it centres the text on the chunk.
            // At scale 2 the chunk is 32 px, so a 40 px label starts at sx + 16 - 20.
            int size = (int)Math.max(1, Math.ceil(16.0 * scale));

            String label = m.name;
            int labelWidth = tr.method_1727(label);

            // A capital gets its icon 10 px above the chunk's top edge, shifted 5 px left of
            // centre, and its name moves up to 20 px above; any other town's name sits 10 px
            // above.
            if (m.isCapital) {
                String star = "🏦";

                gui.method_51433(tr, star,
                        sx + (size / 2) - 5,
                        sz - 10, 0xFFFFFF00, true);

                gui.method_51433(tr, label,
                        sx + (size / 2) - (labelWidth / 2),
                        sz - 20, 0xFFFFFFFF, true);
            } else {
                gui.method_51433(tr, label,
                        sx + (size / 2) - (labelWidth / 2),
                        sz - 10, 0xFFFFFFFF, true);
            }
        }
    }

    /**
     * Draws territory borders, then town borders, then city markers, each over the last; the town
     * fills come from renderWorldMapRectangles instead.
     */
    public static void renderWorldMapScreenSpace(class_332 gui, double centerX, double centerZ, double pixelsPerBlock, int screenW, int screenH, String playerName) {
        renderTerritoryBorders(gui, centerX, centerZ, pixelsPerBlock, screenW, screenH);
        renderTownBorders(gui, centerX, centerZ, pixelsPerBlock, screenW, screenH);
        renderCityMarkers(gui, class_310.method_1551().field_1772, centerX, centerZ, pixelsPerBlock, screenW, screenH);
    }

    /**
     * Finds the player's town by name, then colours the target town relative to it.
     */
    private static int getRelationColor(String playerName, String targetTown) {
        String playerTown = getPlayerTown(playerName);
        return getTownColor(playerTown, targetTown);
    }

}
