/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It is not the
 * proxy: it loads the plug-ins in ./plugins with the API's own PluginManager,
 * then reads joining players and typed commands from standard input and
 * prints what each player or the console receives on standard output.
 *
 *   join <name> <ip> [permission...]   a player connects from that IP
 *   quit <name>                        that player leaves
 *   <name> /<command> [args...]        that player types a command
 *   /<command> [args...]               the console types a command
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer {

	private final Logger logger = Logger.getLogger("BungeeCord");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
	private final CommandSender console = sender(CommandSender.class, "CONSOLE", null, List.of());

	public static BungeeCord getInstance() {
		return (BungeeCord) ProxyServer.getInstance();
	}

	public static void main(String[] args) throws IOException {
		BungeeCord proxy = new BungeeCord();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("join") && words.length >= 3) {
				ProxiedPlayer player = sender(ProxiedPlayer.class, words[1], words[2],
						Arrays.asList(words).subList(3, words.length));
				proxy.players.put(words[1], player);
				proxy.pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> {
				}));
			} else if (words[0].equals("quit") && words.length == 2) {
				proxy.players.remove(words[1]);
			} else if (words[0].startsWith("/")) {
				proxy.run(proxy.console, words);
			} else if (words.length >= 2 && words[1].startsWith("/") && proxy.players.containsKey(words[0])) {
				proxy.run(proxy.players.get(words[0]), Arrays.copyOfRange(words, 1, words.length));
			}
		}
	}

	// Runs the command registered under that name, as the proxy does when a sender types it
	private void run(CommandSender sender, String[] words) {
		// BungeeCord's dispatchCommand refuses a sender lacking the command's permission before
		// execute; this calls execute with no such check.
		for (Map.Entry<String, Command> command : pluginManager.getCommands()) {
			if (command.getKey().equalsIgnoreCase(words[0].substring(1))) {
				command.getValue().execute(sender, Arrays.copyOfRange(words, 1, words.length));
			}
		}
	}

	// A player (or the console) that answers only what the plug-in calls
	@SuppressWarnings("unchecked")
	private static <T> T sender(Class<T> type, String name, String ip, List<String> permissions) {
		UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes());
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
			case "getName":
			case "toString":
				return name;
			case "getUniqueId":
				return uuid;
			case "getAddress":
				return InetSocketAddress.createUnresolved(ip, 25565);
			case "hasPermission":
				return permissions.contains(args[0]);
			case "sendMessage":
				System.out.println("[" + name + "] " + text(args[0]));
				return null;
			case "disconnect":
				getInstance().players.remove(name);
				System.out.println("[" + name + " disconnected] " + text(args[0]));
				return null;
			default:
				return null;
			}
		});
	}

	private static String text(Object message) {
		return ChatColor.stripColor(message instanceof BaseComponent[] components
				? BaseComponent.toLegacyText(components) : ((BaseComponent) message).toLegacyText());
	}

	@Override
	public Title createTitle() {
		String[] texts = new String[2];
		return (Title) Proxy.newProxyInstance(Title.class.getClassLoader(), new Class<?>[] { Title.class }, (self, method, args) -> {
			switch (method.getName()) {
			case "title":
				texts[0] = text(args[0]);
				break;
			case "subTitle":
				texts[1] = text(args[0]);
				break;
			case "send":
				System.out.println("[" + ((ProxiedPlayer) args[0]).getName() + " title] " + texts[0] + " / " + texts[1]);
				break;
			}
			return self;
		});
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
	public ProxiedPlayer getPlayer(UUID uuid) {
		return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
	}

	@Override
	public PluginManager getPluginManager() {
		return pluginManager;
	}

	@Override
	public CommandSender getConsole() {
		return console;
	}

	@Override
	public File getPluginsFolder() {
		return new File("plugins");
	}

	// The rest of the proxy is not stood in for
	@Override public String getName() { return "BungeeCord stand-in"; }
	@Override public String getVersion() { return null; }
	/**
	 * BungeeCord returns the formatted translated message; this stub returns the key unchanged.
	 */
	@Override public String getTranslation(String name, Object... args) { return name; }
	@Override public Map<String, ServerInfo> getServers() { return Collections.emptyMap(); }
	@Override public ServerInfo getServerInfo(String name) { return null; }
	@Override public ConfigurationAdapter getConfigurationAdapter() { return null; }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { }
	@Override public ReconnectHandler getReconnectHandler() { return null; }
	@Override public void setReconnectHandler(ReconnectHandler handler) { }
	/**
	 * Does nothing here, while BungeeCord shuts the proxy down.
	 */
	@Override public void stop() { }
	@Override public void stop(String reason) { }
	@Override public void registerChannel(String channel) { }
	@Override public void unregisterChannel(String channel) { }
	@Override public Collection<String> getChannels() { return Collections.emptyList(); }
	@Override public String getGameVersion() { return null; }
	@Override public int getProtocolVersion() { return 0; }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return null; }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return null; }
	/**
	 * BungeeCord returns its task scheduler; this returns null, so scheduling a task here would
	 * throw NullPointerException.
	 */
	@Override public TaskScheduler getScheduler() { return null; }
	@Override public int getOnlineCount() { return players.size(); }
	@Override public void broadcast(String message) { }
	/**
	 * Dropped here; BungeeCord sends a broadcast to every online player.
	 */
	@Override public void broadcast(BaseComponent... message) { }
	@Override public void broadcast(BaseComponent message) { }
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	@Override public ProxyConfig getConfig() { return null; }
	/**
	 * BungeeCord returns the online players whose names match; this always returns an empty list.
	 */
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { return Collections.emptyList(); }
	@Override public ProxyServer.Unsafe unsafe() { return null; }
}
