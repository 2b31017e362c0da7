package de.fenrevex.bungeecontrol.listener;

import de.fenrevex.bungeecontrol.config.MainConfig;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

/**
 * Sends a kicked player to the least populated configured lobby instead of disconnecting them.
 */
public class ServerKickListener implements Listener {
    /**
     * HIGHEST priority lets this run after other listeners, so its cancel takes effect over
     * theirs.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void on(ServerKickEvent e) {
        ProxiedPlayer p = e.getPlayer();
        ServerInfo si = null;
        for (String server : MainConfig.lobbys) {
            ServerInfo sinfo = BungeeCord.getInstance().getServerInfo(server);
            // skip lobby names that are not configured on the proxy, and the server that kicked
            if(sinfo == null || sinfo.equals(e.getKickedFrom()))
                continue;
            // A strict less-than keeps the earlier server on ties, so equal counts favour list
            // order.
            if(si != null) {
                if(sinfo.getPlayers().size() < si.getPlayers().size())
                    si = sinfo;
            }else {
                si = sinfo;
            }
        }
        if(si != null) {
            e.setCancelServer(si);
            // Cancelling the kick sends the player to the cancel server instead of disconnecting
            // them; the reason is still shown to them below.
            e.setCancelled(true);
            p.sendMessage(e.getKickReasonComponent());
        }
    }
}
