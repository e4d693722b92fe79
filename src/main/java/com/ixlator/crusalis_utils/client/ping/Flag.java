/*
 * Mutable record of one flag at block coordinates, with its creation time in epoch milliseconds
 * and capture state that starts false and zero.
 */
package com.ixlator.crusalis_utils.client.ping;

public class Flag {
	public String attacker;
	public String town;
	public String name;
	public int x, y, z;
	public long timestamp;
	public boolean isCaptured = false;
	public long captureTimestamp = 0L;

	public Flag(String attacker, String town, String name, int x, int y, int z) {
		this.attacker = attacker;
		this.town = town;
		this.name = name;
		this.x = x;
		this.y = y;
		this.z = z;
		this.timestamp = System.currentTimeMillis();
	}

	/**
	 * All three coordinates must match exactly.
	 */
	public boolean matchesLocation(int otherX, int otherY, int otherZ) {
		return this.x == otherX && this.y == otherY && this.z == otherZ;
	}
}
