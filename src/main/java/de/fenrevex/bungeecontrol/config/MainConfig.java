/*
 * Keeps the plugin's settings in static fields that the lobby commands and the kick listener read
 * directly. load creates plugins/BungeeControl/config.yml when absent and writes each built-in
 * default under its key only where that key is missing. It then saves and reads every value back
 * into the fields, turning & color codes into section signs. Until load runs, the fields hold the
 * raw defaults shown here.
 */
package de.fenrevex.bungeecontrol.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class MainConfig {

	public static File f = new File("plugins/BungeeControl", "config.yml");
	public static Configuration cfg;
	
	/**
	 * Names of proxy servers used as lobbies; the commands pick from it at random and the kick
	 * listener picks the least populated.
	 */
	public static List<String> lobbys = new ArrayList<String>();
	
	public static String prefix = "&8[&bBungee&3Control&8] &7";
	public static String no_permission = "&cYou don't have Permission to use this Command!";
	public static String already_connected = "&cYou are already connected to this server!";
	public static String no_server_available = "&cSadly there is currently no server available!";
	public static String unknown_server = "&cUnknown Server!";
	
	public static void load() {
		// Seeds the list so the default stored when Config.LobbyServers is missing holds the
		// single server "lobby".
		lobbys.add("lobby");
		if(!f.exists()) {
			f.getParentFile().mkdirs();
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(f);
		
		// Defaults fill only missing keys, so values already edited in the file are kept.
		if(cfg.get("Config.LobbyServers") == null) {
			cfg.set("Config.LobbyServers", lobbys);
		}
		if(cfg.get("Config.Messages.Prefix") == null) {
			cfg.set("Config.Messages.Prefix", prefix);
		}
		if(cfg.get("Config.Messages.NoPermission") == null) {
			cfg.set("Config.Messages.NoPermission", no_permission);
		}
		if(cfg.get("Config.Messages.AlreadyConnected") == null) {
			cfg.set("Config.Messages.AlreadyConnected", already_connected);
		}
		if(cfg.get("Config.Messages.NoServerAvailable") == null) {
			cfg.set("Config.Messages.NoServerAvailable", no_server_available);
		}
		if(cfg.get("Config.Messages.UnknownServer") == null) {
			cfg.set("Config.Messages.UnknownServer", unknown_server);
		}
		// Saving before reading writes any defaults just added, so the file then lists every key.
		save();
		// The list is replaced by the one parsed from the file rather than merged with the seeded
		// entry.
		lobbys = cfg.getStringList("Config.LobbyServers");
		prefix = fixColors(cfg.getString("Config.Messages.Prefix"));
		no_permission = fixColors(cfg.getString("Config.Messages.NoPermission"));
		already_connected = fixColors(cfg.getString("Config.Messages.AlreadyConnected"));
		no_server_available = fixColors(cfg.getString("Config.Messages.NoServerAvailable"));
		unknown_server = fixColors(cfg.getString("Config.Messages.UnknownServer"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces every & with the section sign used for chat formatting, e.g. "&cUnknown Server!"
	 * becomes "§cUnknown Server!"; a lone & not starting a code is replaced too.
	 */
	public static String fixColors(String code) {
		return code.replace("&", "§");
	}
	/**
	 * Writes cfg back to the same file; cfg must already have been set by load.
	 */
	public static void save() {
		try {
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
