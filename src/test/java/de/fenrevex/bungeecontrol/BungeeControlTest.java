/*
 * Checks that PluginUtils.setUp fills missing message defaults into the config file while keeping
 * a prefix already there, that the hub, lobby and l commands move a permitted player to a lobby or
 * tell them why not, and that a kick is redirected to the lobby with the fewest players. All tests
 * share one static proxy and config file prepared once in start. Each test therefore sets
 * MainConfig.lobbys itself before acting, and players added with proxy.join stay on that proxy for
 * the tests that run later.
 */
package de.fenrevex.bungeecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import de.fenrevex.bungeecontrol.config.MainConfig;
import de.fenrevex.bungeecontrol.utils.PluginUtils;

import java.io.File;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

/**
 * Runs the plug-in's set-up against the proxy stand-in from stubs/: commands through its PluginManager,
 * kicks through callEvent. The acting players are Mockito mocks.
 */
class BungeeControlTest {

	/**
	 * Shared by every test method, so servers registered here and players joined through it
	 * persist across tests.
	 */
	static BungeeCord proxy = new BungeeCord();

	@TempDir
	static File dir;

	@BeforeAll
	static void start() throws Exception {
		// Registered before setUp so that code calling ProxyServer.getInstance() or
		// BungeeCord.getInstance() finds this proxy.
		ProxyServer.setInstance(proxy);
		// tie-1 and tie-2 never get players, so kicks can be tested on lobbies with equal player
		// counts.
		for (String name : new String[] { "lobby-1", "lobby-2", "game", "tie-1", "tie-2" }) {
			proxy.getServers().put(name, proxy.constructServerInfo(name, (SocketAddress) null, name, false));
		}
		// The file holds only the prefix before setUp runs, so
		// configIsWrittenWithDefaultsAndKeepsValues can tell values kept from defaults that were
		// added.
		MainConfig.f = new File(dir, "config.yml");
		Files.writeString(MainConfig.f.toPath(), "Config:\n  Messages:\n    Prefix: '&aHub '\n");
		PluginUtils.setUp();
	}

	static ProxiedPlayer player(String server, String... permissions) {
		// Deep stubs let p.getServer().getInfo() be stubbed in one chain without a separate Server
		// mock; hasPermission answers false for any permission not listed.
		ProxiedPlayer p = mock(ProxiedPlayer.class, RETURNS_DEEP_STUBS);
		when(p.getServer().getInfo()).thenReturn(proxy.getServerInfo(server));
		for (String permission : permissions) {
			when(p.hasPermission(permission)).thenReturn(true);
		}
		return p;
	}

	@Test
	void configIsWrittenWithDefaultsAndKeepsValues() throws Exception {
		Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(MainConfig.f);
		assertEquals(List.of("lobby"), cfg.getStringList("Config.LobbyServers"));
		assertEquals("&aHub ", cfg.getString("Config.Messages.Prefix"));
		assertEquals("&cYou don't have Permission to use this Command!", cfg.getString("Config.Messages.NoPermission"));
		assertEquals("&cYou are already connected to this server!", cfg.getString("Config.Messages.AlreadyConnected"));
		assertEquals("&cSadly there is currently no server available!", cfg.getString("Config.Messages.NoServerAvailable"));
		assertEquals("&cUnknown Server!", cfg.getString("Config.Messages.UnknownServer"));
		// The file keeps the & colour codes, while the MainConfig fields hold them translated to
		// §.
		assertEquals("§aHub ", MainConfig.prefix);
		assertEquals("§cUnknown Server!", MainConfig.unknown_server);
	}

	@ParameterizedTest
	@ValueSource(strings = { "hub", "lobby", "l" })
	void commandMovesPlayerToLobby(String command) {
		// lobbys is a static list that every test overwrites, so no lobby setting carries over
		// from an earlier test.
		MainConfig.lobbys = List.of("lobby-1");
		ProxiedPlayer p = player("game", "bungeecontrol." + command);
		assertTrue(proxy.getPluginManager().dispatchCommand(p, command));
		verify(p).connect(proxy.getServerInfo("lobby-1"));
	}

	@Test
	void commandNeedsPermission() {
		MainConfig.lobbys = List.of("lobby-1");
		// Holding bungeecontrol.lobby does not allow the hub command, so permissions are checked
		// per command name, while bungeecontrol.* allows every command.
		ProxiedPlayer denied = player("game", "bungeecontrol.lobby");
		proxy.getPluginManager().dispatchCommand(denied, "hub");
		verify(denied).sendMessage(MainConfig.prefix + MainConfig.no_permission);
		verify(denied, never()).connect(any(ServerInfo.class));

		ProxiedPlayer all = player("game", "bungeecontrol.*");
		proxy.getPluginManager().dispatchCommand(all, "hub");
		verify(all).connect(proxy.getServerInfo("lobby-1"));
	}

	@Test
	void commandTellsWhyItCannotMove() {
		// Traced per case with the player on lobby-1: an empty list gives no_server_available;
		// LOBBY-1 gives already_connected, so the lobby name matches the current server despite
		// the different case; nowhere is not registered and gives unknown_server.
		String[][] cases = { {}, { "LOBBY-1" }, { "nowhere" } };
		String[] messages = { MainConfig.no_server_available, MainConfig.already_connected, MainConfig.unknown_server };
		for (int i = 0; i < cases.length; i++) {
			MainConfig.lobbys = List.of(cases[i]);
			ProxiedPlayer p = player("lobby-1", "bungeecontrol.hub");
			proxy.getPluginManager().dispatchCommand(p, "hub");
			// The prefix and the message are expected as a single concatenated string.
			verify(p).sendMessage(MainConfig.prefix + messages[i]);
			verify(p, never()).connect(any(ServerInfo.class));
		}
	}

	static ServerKickEvent kick(ProxiedPlayer p, BaseComponent[] reason) {
		// The kick comes from game with no cancel server set; callEvent returns the same event
		// after the listeners have run, so its cancelled flag and cancel server can be read.
		return proxy.getPluginManager().callEvent(new ServerKickEvent(p, proxy.getServerInfo("game"), reason, null, ServerKickEvent.State.CONNECTED));
	}

	@Test
	void kickedPlayerGoesToEmptiestLobby() {
		MainConfig.lobbys = List.of("lobby-1", "lobby-2");
		// busy puts one player on lobby-1, leaving lobby-2 with zero, so lobby-2 is the emptiest;
		// busy also stays on the shared proxy afterwards.
		proxy.join("busy", "lobby-1");
		ProxiedPlayer p = player("game");
		BaseComponent[] reason = { new TextComponent("Server closed") };
		ServerKickEvent event = kick(p, reason);
		assertTrue(event.isCancelled());
		assertEquals(proxy.getServerInfo("lobby-2"), event.getCancelServer());
		// The kick reason array is passed on to the player unchanged.
		verify(p).sendMessage(reason);
	}

	@Test
	void kickSkipsUnknownLobbiesAndKeepsListOrder() {
		// nowhere is skipped because it is not registered; tie-2 and tie-1 both have zero players,
		// and tie-2 wins because it comes first in the list.
		MainConfig.lobbys = List.of("nowhere", "tie-2", "tie-1");
		ProxiedPlayer p = player("game");
		assertEquals(proxy.getServerInfo("tie-2"), kick(p, new BaseComponent[] { new TextComponent("Bye") }).getCancelServer());

		MainConfig.lobbys = List.of("nowhere");
		ProxiedPlayer stays = player("game");
		// With no registered lobby the kick stays uncancelled and the player is not connected
		// anywhere.
		assertFalse(kick(stays, new BaseComponent[] { new TextComponent("Bye") }).isCancelled());
		verify(stays, never()).connect(any(ServerInfo.class));
	}
}
