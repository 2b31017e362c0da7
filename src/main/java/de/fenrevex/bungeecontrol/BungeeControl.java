/*
 * Plugin entry point; enabling it starts all of the plugin's setup.
 */
package de.fenrevex.bungeecontrol;

import de.fenrevex.bungeecontrol.utils.PluginUtils;

import net.md_5.bungee.api.plugin.Plugin;

public class BungeeControl extends Plugin {

	public static BungeeControl m;
	
	@Override
	public void onEnable() {
		// Must come before setUp, which registers commands and the listener under m.
		m = this;
		PluginUtils.setUp();
	}
	
	@Override
	public void onDisable() {
		
	}
	
	
}
