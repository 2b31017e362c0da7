/*
 * Handles /hub by sending a permitted player to one lobby picked at random from MainConfig.lobbys.
 * Checks run in order: the sender must be a player, must hold bungeecontrol.hub or
 * bungeecontrol.*, and the lobby list must be non-empty. Any outcome other than a connect sends
 * the configured prefix plus the matching message.
 */
package de.fenrevex.bungeecontrol.commands;

import de.fenrevex.bungeecontrol.config.MainConfig;

import java.util.Random;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class HubCommand extends Command {

	public HubCommand() {
		super("hub");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		// Only a player can be moved to a lobby; the console is told it may not use the command.
		if(!(sender instanceof ProxiedPlayer)) {
			sender.sendMessage(MainConfig.prefix + MainConfig.no_permission);
			return;
		}
		ProxiedPlayer p = (ProxiedPlayer) sender;
		
		if(!p.hasPermission("bungeecontrol.hub") && !p.hasPermission("bungeecontrol.*")) {
			p.sendMessage(MainConfig.prefix + MainConfig.no_permission);
			return;
		}
		
		if(MainConfig.lobbys.size() > 0) {
			Random rnd = new Random();
			
			// nextInt(size) gives 0 to size-1, so with lobbys [a, b, c] each index 0, 1 or 2 is
			// equally likely; the size check above keeps nextInt from getting zero, which throws.
			int sint = rnd.nextInt(MainConfig.lobbys.size());
			String server = MainConfig.lobbys.get(sint);
			
			ServerInfo si1 = ProxyServer.getInstance().getServerInfo(server);
			// Only the randomly chosen lobby is compared, ignoring case, with the player's current
			// server; on a match no other lobby is tried.
			if(p.getServer().getInfo().getName().equalsIgnoreCase(server)) {
				p.sendMessage(MainConfig.prefix + MainConfig.already_connected);
			}else {
				// si1 is null when the configured name matches no server defined on the proxy.
				if(si1 != null)
					p.connect(si1);
				else
					p.sendMessage(MainConfig.prefix + MainConfig.unknown_server);
			}		
		}else {
			p.sendMessage(MainConfig.prefix + MainConfig.no_server_available);
		}
	}
	
	
}
