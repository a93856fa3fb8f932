/*
 * Sets up the proxy plug-in when it is enabled. It stores itself as the static instance, creates
 * the data folder, copies the bundled config.yml there only if none exists, makes sure players.yml
 * exists, loads both YAML files, and then registers the /aipp command and the join listener. Both
 * loaded Configuration objects are shared through the getters and held in memory: reloadConfig
 * replaces them from disk, and saveConfig writes them over the files.
 */
package main.titomaren.aipp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import commands.titomaren.aipp.AIPP;
import events.titomaren.aipp.PlayerListener;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {

	private static Main instance;

	private Configuration config;
	private Configuration players;
	private final ConfigurationProvider yaml = ConfigurationProvider.getProvider(YamlConfiguration.class);

	public static Main getInstance() {
		return instance;
	}

	@Override
	public void onEnable() {
		// AIPP reads the instance when it is created
		instance = this;
		try {
			getDataFolder().mkdirs();
			File configFile = new File(getDataFolder(), "config.yml");
			if (!configFile.exists()) {
				try (InputStream in = getResourceAsStream("config.yml")) {
					Files.copy(in, configFile.toPath());
				}
			}
			// createNewFile does nothing when players.yml already exists, so stored protections
			// survive a restart.
			new File(getDataFolder(), "players.yml").createNewFile();
		} catch (IOException e) {
			// onEnable cannot declare IOException, so the failure is rethrown unchecked; the
			// command and listener are then never registered.
			throw new UncheckedIOException(e);
		}
		// The files are loaded before the command and listener are registered, so the getters
		// return loaded data from the first command or event on.
		reloadConfig();
		getProxy().getPluginManager().registerCommand(this, new AIPP());
		getProxy().getPluginManager().registerListener(this, new PlayerListener(this));
	}

	public Configuration getConfig() {
		return config;
	}

	public Configuration getPlayers() {
		return players;
	}

	// Reads config.yml and players.yml again from disk
	public void reloadConfig() {
		try {
			config = yaml.load(new File(getDataFolder(), "config.yml"));
			players = yaml.load(new File(getDataFolder(), "players.yml"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Writes both files back, so every change is kept for the next start
	public void saveConfig() {
		try {
			yaml.save(config, new File(getDataFolder(), "config.yml"));
			yaml.save(players, new File(getDataFolder(), "players.yml"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
