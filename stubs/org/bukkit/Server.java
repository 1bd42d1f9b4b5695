package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Map;

import moc.MOCDBLib.MOCDBLib;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit host program, and the start: it enables the MOCDBLib replacement, then the plugin
 * that plugin.yml names, hands each console line that names a declared command to that plugin's onCommand,
 * and disables both at the end of input.
 * Usage: java org.bukkit.Server [sender name, default CONSOLE]
 */
public class Server {

	protected PluginManager pluginManager = new PluginManager();

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/** enables a plugin with its description, as loading it from its jar would */
	public void enable(JavaPlugin plugin, PluginDescriptionFile description) {
		plugin.init(this, description);
		pluginManager.enablePlugin(plugin);
	}

	/** enables the MOCDBLib replacement with the version given */
	public void enableMOCDBLib(String version) {
		enable(new MOCDBLib(), new PluginDescriptionFile(Map.<String, Object>of("name", "MOCDBLib", "version", version)));
	}

	/** enables the plugin that plugin.yml on the class path names */
	public JavaPlugin enablePlugin() throws ReflectiveOperationException {
		PluginDescriptionFile pdf = new PluginDescriptionFile(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
		JavaPlugin plugin = (JavaPlugin)Class.forName(pdf.getMain()).getDeclaredConstructor().newInstance();
		enable(plugin, pdf);
		return plugin;
	}

	/** hands a console line to the plugin that declares its first word as a command */
	public void dispatchCommand(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		for( JavaPlugin plugin : pluginManager.getPlugins() ) {
			if( plugin.getDescription().hasCommand(words[0]) ) {
				try {
					// The result of onCommand is ignored here; Bukkit sends the command's usage
					// line when it is false.
					plugin.onCommand(sender, new Command(words[0]), words[0], Arrays.copyOfRange(words, 1, words.length));
				} catch (Exception e) {
					// Bukkit rethrows this as a CommandException; here it is only printed.
					e.printStackTrace();
				}
				return;
			}
		}
		sender.sendMessage("Unknown command '" + words[0] + "'");
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%n");
		Server server = new Server();
		server.enableMOCDBLib("8");
		server.enablePlugin();
		CommandSender console = new CommandSender(args.length > 0 ? args[0] : "CONSOLE");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while( (line = in.readLine()) != null ) {
			if( !line.isBlank() ) {
				server.dispatchCommand(console, line);
			}
		}
		server.getPluginManager().disablePlugins();
	}
}
