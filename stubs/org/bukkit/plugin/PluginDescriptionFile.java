package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit host's plugin description: what a plugin's plugin.yml says.
 */
public class PluginDescriptionFile {

	protected Map<String, Object> yml;

	public PluginDescriptionFile(InputStream in) {
		this(new Yaml().<Map<String, Object>>load(in));
	}

	public PluginDescriptionFile(Map<String, Object> _yml) {
		yml = _yml;
	}

	/**
	 * A missing key gives "null" here, where Bukkit rejects a plugin.yml lacking name, version or
	 * main.
	 */
	public String getName() {
		return String.valueOf(yml.get("name"));
	}

	public String getVersion() {
		return String.valueOf(yml.get("version"));
	}

	public String getMain() {
		return String.valueOf(yml.get("main"));
	}

	public boolean hasCommand(String command) {
		Object commands = yml.get("commands");
		return commands instanceof Map && ((Map<?, ?>)commands).containsKey(command);
	}
}
