package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Bukkit host's plugin configuration: the settings in a plugin's config.yml.
 */
public class FileConfiguration {

	protected Map<String, Object> yml;

	public FileConfiguration(File file) {
		try( InputStream in = new FileInputStream(file) ) {
			yml = new Yaml().load(in);
		} catch (IOException e) {
			yml = null;
		}
	}

	public boolean getBoolean(String path) {
		// Only top-level keys are read here; Bukkit also follows dotted paths.
		return yml != null && Boolean.TRUE.equals(yml.get(path));
	}
}
