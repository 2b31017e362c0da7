/*
 * Wires the plugin into the proxy: setUp loads the configuration, then registers the kick listener
 * and the /lobby, /hub and /l commands under the plugin instance held in BungeeControl.m.
 */
package de.fenrevex.bungeecontrol.utils;

import de.fenrevex.bungeecontrol.BungeeControl;
import de.fenrevex.bungeecontrol.commands.HubCommand;
import de.fenrevex.bungeecontrol.commands.LCommand;
import de.fenrevex.bungeecontrol.commands.LobbyCommand;
import de.fenrevex.bungeecontrol.config.MainConfig;
import de.fenrevex.bungeecontrol.listener.ServerKickListener;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.PluginManager;

public class PluginUtils {

	public static void setUp() {
		// Runs first so the lobby list and messages are filled in before any command or kick event
		// can use them.
		loadConfigs();
		loadListener();
		loadCommands();
	}
	public static void loadConfigs() {
		MainConfig.load();
	}
	
	public static void loadCommands() {
		PluginManager pm = BungeeCord.getInstance().getPluginManager();
		pm.registerCommand(BungeeControl.m, new LobbyCommand());
		pm.registerCommand(BungeeControl.m, new HubCommand());
		pm.registerCommand(BungeeControl.m, new LCommand());
	}
	
    public static void loadListener() {
		PluginManager pm = BungeeCord.getInstance().getPluginManager();
		pm.registerListener(BungeeControl.m, new ServerKickListener());
    }

}
