/*
 * Holds the server-shared data as public static collections that PingClient fills. sync_data
 * replies replace FACTORIES, SHARED_WAYPOINTS and RELATIONSHIPS, and sendRelationshipUpdate writes
 * RELATIONSHIPS directly.
 */
package com.ixlator.crusalis_utils.client.ping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedState {
    /**
     * A plain ArrayList, cleared and refilled inside the task that PingClient passes to execute.
     */
    public static final List<Factory> FACTORIES = new ArrayList<>();
    public static class Factory {
        public String name;
        public int x, y, z;
        /**
         * Kept as the received text, not parsed into numbers.
         */
        public String times;
        public String country;
        public String type;

        public Factory(String name, int x, int y, int z, String times, String country, String type) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.times = times;
            this.country = country;
            this.type = type;
        }
    }
    public static final List<SharedWaypoint> SHARED_WAYPOINTS = new ArrayList<>();

    public static class SharedWaypoint {
        public String name;
        public int x, y, z;
        public String sender;

        public SharedWaypoint(String name, int x, int y, int z, String sender) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.z = z;
            this.sender = sender;
        }
    }
    /**
     * Keyed by nation name, with the relation status string as value.
     */
    public static final Map<String, String> RELATIONSHIPS = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so readers iterate a snapshot even while it changes.
     */
    public static final List<String> SERVER_WHITELIST = new CopyOnWriteArrayList<>();
}
