/*
 * Holds map state as four string-keyed maps of small nested records for nations, towns,
 * territories and residents. Every field is public and starts null, and no type here has
 * behaviour, so whatever fills these objects sets every value and each reader must handle missing
 * ones.
 */
package com.ixlator.crusalis_utils.client.data;

import java.util.List;
import java.util.Map;

public class MapData {
    public Map<String, NationData> nations;
    public Map<String, TownData> towns;
    public Map<String, TerritoryData> territories;
    public Map<String, ResidentData> resident;

    public static class NationData {
        public List<String> towns;
        public String capital;
        public List<Integer> color;
    }

    public static class TownData {
        public String leader;
        public List<Double> spawn;
        public List<Integer> color;
        public String uuid;
        public List<Long> territories;
        public List<String> allies;
        public List<String> enemies;
    }

    public static class TerritoryData {
        public List<Integer> chunks;
    }

    public static class ResidentData {
        public String name;
        public String town;
        public String nation;
    }
}
