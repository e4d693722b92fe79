/*
 * Empty common entry point; all behaviour is in the client initializer.
 */
package com.ixlator.crusalis_utils;

import net.fabricmc.api.ModInitializer;

public class Crusalis_utils implements ModInitializer {
	@Override
	public void onInitialize() {
	}
}
