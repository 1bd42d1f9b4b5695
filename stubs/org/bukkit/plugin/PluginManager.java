package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Bukkit host's plugin manager: the enabled plugins by name, in the order they were enabled.
 */
public class PluginManager {

	protected Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();

	public JavaPlugin getPlugin(String name) {
		return plugins.get(name);
	}

	public Collection<JavaPlugin> getPlugins() {
		return plugins.values();
	}

	public void enablePlugin(JavaPlugin plugin) {
		plugins.put(plugin.getName(), plugin);
		// An exception from onEnable propagates here; Bukkit logs it instead.
		plugin.onEnable();
	}

	/** disables the plugins in the reverse of the order they were enabled in */
	public void disablePlugins() {
		List<JavaPlugin> order = new ArrayList<JavaPlugin>(plugins.values());
		Collections.reverse(order);
		for( JavaPlugin plugin : order ) {
			plugin.onDisable();
		}
		plugins.clear();
	}
}
