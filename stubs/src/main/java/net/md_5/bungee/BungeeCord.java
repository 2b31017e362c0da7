/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It opens no network: it loads plugins/
 * through the API's own PluginManager, then reads console lines:
 *   join <player> <server> [permission...]   a player with those permissions is on that server
 *   <player> /<command>                      the player types a command
 *   kick <player> <reason>                   the player's server kicks them (ServerKickEvent); a cancelled kick
 *                                            moves them to its cancel server, else they leave
 *   end                                      plug-ins are disabled and it stops (end of input too)
 * It prints what a player is told ("[alice] message") and each move ("alice -> lobby-2").
 * Players, servers and connections are java.lang.reflect.Proxy instances answering only the members called;
 * the other members throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	/** The server each player is on now. */
	private final Map<ProxiedPlayer, ServerInfo> locations = new LinkedHashMap<>();

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		for (String name : args) {
			proxy.servers.put(name, proxy.constructServerInfo(name, (SocketAddress) null, name, false));
		}
		PluginManager pm = proxy.getPluginManager();
		pm.detectPlugins(proxy.getPluginsFolder());
		pm.loadPlugins();
		pm.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("end")) {
			String[] words = line.trim().split("\\s+", 2);
			String rest = words.length > 1 ? words[1] : "";
			String[] parts = rest.split("\\s+", 2);
			ProxiedPlayer player = proxy.getPlayer(words[0].equals("kick") ? parts[0] : words[0]);
			if (words[0].equals("join") && parts.length > 1) {
				String[] join = rest.split("\\s+");
				proxy.join(join[0], join[1], Arrays.copyOfRange(join, 2, join.length));
			} else if (words[0].equals("kick") && player != null) {
				TextComponent reason = new TextComponent(parts.length > 1 ? parts[1] : "Kicked");
				ServerKickEvent event = pm.callEvent(new ServerKickEvent(player, proxy.locations.get(player), new BaseComponent[] { reason }, null, ServerKickEvent.State.CONNECTED));
				if (event.isCancelled() && event.getCancelServer() != null) {
					player.connect(event.getCancelServer());
				} else {
					proxy.locations.remove(player);
					proxy.players.remove(player.getName());
					System.out.println(player.getName() + " left: " + reason.toPlainText());
				}
			} else if (player != null && rest.startsWith("/")) {
				pm.dispatchCommand(player, rest.substring(1));
			} else {
				System.out.println("Unknown console line: " + line);
			}
		}
		for (Plugin plugin : pm.getPlugins()) {
			plugin.onDisable();
		}
	}

	/** Puts a player with these permissions on the named server. */
	public ProxiedPlayer join(String name, String server, String... permissions) {
		Set<String> granted = new HashSet<>(Arrays.asList(permissions));
		ProxiedPlayer player = stub(ProxiedPlayer.class, name, (method, a) -> switch (method) {
			case "getName" -> name;
			case "hasPermission" -> granted.contains(a[0]);
			case "sendMessage" -> {
				Object message = a[a.length - 1];
				System.out.println("[" + name + "] " + (message instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) message)
						: message instanceof BaseComponent ? ((BaseComponent) message).toPlainText() : message));
				yield null;
			}
			case "connect" -> {
				locations.put(players.get(name), (ServerInfo) a[0]);
				System.out.println(name + " -> " + ((ServerInfo) a[0]).getName());
				yield null;
			}
			case "getServer" -> stub(Server.class, name, (m, b) -> m.equals("getInfo") ? locations.get(players.get(name)) : unsupported());
			default -> unsupported();
		});
		players.put(name, player);
		locations.put(player, getServerInfo(server));
		System.out.println(name + " joined " + server);
		return player;
	}

	/** A java.lang.reflect.Proxy of the type whose members answer; equal only to itself. */
	private static <T> T stub(Class<T> type, String text, BiFunction<String, Object[], Object> answer) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, a) -> switch (method.getName()) {
			case "equals" -> self == a[0];
			case "hashCode" -> System.identityHashCode(self);
			case "toString" -> text;
			default -> answer.apply(method.getName(), a);
		}));
	}

	@Override
	public String getName() {
		return "BungeeCord";
	}

	@Override
	public String getVersion() {
		// A fixed string here, whereas the real BungeeCord reports the version of its build.
		return "stand-in";
	}

	@Override
	public String getTranslation(String name, Object... args) {
		// Uses the key itself as the MessageFormat pattern, whereas the real BungeeCord first
		// looks the key up in its message bundle and formats the text found there.
		return MessageFormat.format(name, args);
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	@Override
	public Collection<ProxiedPlayer> getPlayers() {
		return players.values();
	}

	@Override
	public ProxiedPlayer getPlayer(String name) {
		return players.get(name);
	}

	@Override
	public Map<String, ServerInfo> getServers() {
		return servers;
	}

	@Override
	public ServerInfo getServerInfo(String name) {
		return servers.get(name);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
		return constructServerInfo(name, (SocketAddress) address, motd, restricted);
	}

	@Override
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
		return stub(ServerInfo.class, name, (method, a) -> switch (method) {
			case "getName" -> name;
			case "getPlayers" -> locations.entrySet().stream().filter(e -> e.getValue().getName().equals(name)).map(Map.Entry::getKey).collect(Collectors.toList());
			default -> unsupported();
		});
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	@Override
	public Collection<String> getDisabledCommands() {
		// Always empty here, whereas the real proxy returns the disabled commands from its
		// configuration.
		return List.of();
	}

	@Override
	public ProxyConfig getConfig() {
		// Answers only isLogCommands, always with true, whereas the real proxy returns its full
		// loaded configuration.
		return stub(ProxyConfig.class, "config", (method, a) -> method.equals("isLogCommands") ? true : unsupported());
	}

	private static <T> T unsupported() {
		throw new UnsupportedOperationException();
	}

	// The members below are not called by loading a plug-in, dispatching a command or firing an event.

	@Override public ProxiedPlayer getPlayer(UUID uuid) { return unsupported(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }
	@Override public ReconnectHandler getReconnectHandler() { return unsupported(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }
	@Override public void stop() { unsupported(); }
	@Override public void stop(String reason) { unsupported(); }
	@Override public void registerChannel(String channel) { unsupported(); }
	@Override public void unregisterChannel(String channel) { unsupported(); }
	@Override public Collection<String> getChannels() { return unsupported(); }
	@Override public String getGameVersion() { return unsupported(); }
	@Override public int getProtocolVersion() { return unsupported(); }
	@Override public CommandSender getConsole() { return unsupported(); }
	@Override public TaskScheduler getScheduler() { return unsupported(); }
	@Override public int getOnlineCount() { return unsupported(); }
	@Override public void broadcast(String message) { unsupported(); }
	@Override public void broadcast(BaseComponent... message) { unsupported(); }
	@Override public void broadcast(BaseComponent message) { unsupported(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String match) { return unsupported(); }
	@Override public Title createTitle() { return unsupported(); }
	@Override public Unsafe unsafe() { return unsupported(); }
}
