/*
 * Checks each player who logs in through the proxy against a stored list of allowed IPs for their
 * account name, and kicks them if their address is not on that list. On a kick, it writes a banner
 * warning to the plugin log. It then sends every online player who holds aipp.notify or aipp.all
 * the configured warning lines and a title. Config texts are colour-translated from '&' codes, and
 * %account% and %ip% are filled with the name and IP.
 */
package events.titomaren.aipp;

import java.util.List;
import java.util.UUID;

import main.titomaren.aipp.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener {

	/**
	 * Set once by the constructor. It supplies the proxy, the main config, the players data and
	 * the logger.
	 */
	private Main plugin;

	public PlayerListener(Main plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void toEnter(PostLoginEvent event) {

		UUID uuid = event.getPlayer().getUniqueId();

		// The player is looked up again through the proxy by UUID, and the name and address below
		// are read from that instance.
		ProxiedPlayer p = plugin.getProxy().getPlayer(uuid);
		String name = p.getName();
		// The address is compared as plain text with the stored entries, so an entry only matches
		// if it is written exactly as this string, e.g. 127.0.0.1.
		String ip = p.getAddress().getHostString();
		// These three are config key paths, not message texts. Their values are fetched later with
		// getConfig().getString.
		String kickm = "Config.Messages.KickMessage";
		String titlec = "Config.Titles.WarningTitle";
		String subtitlec = "Config.Titles.WarningSubTitle";

		// Protected accounts may only join from one of their listed IPs
		if (plugin.getPlayers().contains("Players.Accountsprotected." + name)) {

			@SuppressWarnings("deprecation")
			List<String> ips = plugin.getPlayers().getStringList("Players.Accountsprotected." + name);
			// This is an exact string match, so an empty list under a protected name kicks every
			// login with that name.
			if (!ips.contains(ip)) {
				event.getPlayer().disconnect(new TextComponent(
						ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(kickm))));
				
				// The colour codes are translated for the log too, but how they show depends on
				// the console.
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"&c ______________________________________________________________________________________________________"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"&c ------------------------------------------------------------------------------------------------------"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"                               &4___                  ___"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"                 &4|  /|  /  /| |   | |  /| || |  /| |   |"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"                 &4| / | /  /_| |---  | / | || | / | | __"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"                 &4|/  |/  /  | | |   |/  | || |/  | |___|"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', " "));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', " "));
				plugin.getLogger()
						.warning(ChatColor.translateAlternateColorCodes('&', "&fA person has tried to enter with the "
								+ "&e" + name + " &faccount from ip " + "&e" + ip + " &fand has been &ckicked &ffrom the server"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"&fPlease advise the original owner of the account that it was &cprobably hacked"));
				plugin.getLogger().warning(
						ChatColor.translateAlternateColorCodes('&', "&8Server protected by &3AccountIPprotection"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&', " "));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"&c ______________________________________________________________________________________________________"));
				plugin.getLogger().warning(ChatColor.translateAlternateColorCodes('&',
						"&c ------------------------------------------------------------------------------------------------------"));
				for (ProxiedPlayer player : BungeeCord.getInstance().getPlayers()) {
					if (player.hasPermission("aipp.notify") || player.hasPermission("aipp.all")) {
						// The warning list is re-read for each notified player. Each line has its
						// colour codes translated before the placeholders are replaced.
						List<String> message = plugin.getConfig().getStringList("Config.Messages.WarningMessages");
						for (int i = 0; i < message.size(); i++) {
							String text = message.get(i);
							// replaceAll takes a regex pattern, but %account% and %ip% contain no
							// regex metacharacters, so they match literally.
							player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes('&', text)
									.replaceAll("%account%", name).replaceAll("%ip%", ip)));

						}
						
						Title title = ProxyServer.getInstance().createTitle();
						title.title(new ComponentBuilder (ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(titlec)
								.replaceAll("%account%", name).replaceAll("%ip%", ip))).create());
						title.subTitle(new ComponentBuilder(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString(subtitlec)
								.replaceAll("%account%", name).replaceAll("%ip%", ip))).create());
						// Title timings are in ticks, so at 20 ticks per second this is 0.25 s to
						// fade in, 3 s on screen and 1 s to fade out.
						title.fadeIn(5);
						title.stay(60);
						title.fadeOut(20);
						title.send(player);
					}

				}
			}

		}

	}

}
