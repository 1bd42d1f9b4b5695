package org.bukkit.command;

/**
 * Stand-in for the Bukkit host's command sender: the console, named as the stand-in server was started.
 * What it is sent is printed.
 */
public class CommandSender {

	protected String name;

	public CommandSender(String _name) {
		name = _name;
	}

	public String getName() {
		return name;
	}

	public void sendMessage(String message) {
		System.out.println(message);
	}
}
