package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Stand-in for the Bukkit host's plugin base class: the stand-in server hands each plugin itself and its
 * description when it enables it.
 */
public abstract class JavaPlugin {

	protected Server server;
	protected PluginDescriptionFile description;
	protected FileConfiguration config;

	public void init(Server _server, PluginDescriptionFile _description) {
		server = _server;
		description = _description;
	}

	public Server getServer() {
		return server;
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public String getName() {
		return description.getName();
	}

	/** plugins/<name> under the working folder */
	public File getDataFolder() {
		return new File("plugins", getName());
	}

	/** writes the plugin's own config.yml into its data folder when none is there */
	public void saveDefaultConfig() {
		File f = new File(getDataFolder(), "config.yml");
		if( f.exists() ) {
			return;
		}
		try( InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml") ) {
			getDataFolder().mkdirs();
			Files.copy(in, f.toPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public FileConfiguration getConfig() {
		if( config == null ) {
			// Unlike Bukkit, no defaults from the jar's config.yml are set, so a key missing from
			// the file reads as false.
			config = new FileConfiguration(new File(getDataFolder(), "config.yml"));
		}
		return config;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		return false;
	}
}
