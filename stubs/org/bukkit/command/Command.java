package org.bukkit.command;

/**
 * Stand-in for the Bukkit host's command: a command that a plugin's plugin.yml declares.
 */
public class Command {

	protected String name;

	public Command(String _name) {
		name = _name;
	}

	public String getName() {
		return name;
	}
}
