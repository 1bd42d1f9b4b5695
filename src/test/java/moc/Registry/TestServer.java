package moc.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/** The stand-in server as the start uses it, keeping what is logged and what a sender is sent. */
class TestServer extends Server {

	final List<String> log = new ArrayList<String>();

	TestServer() {
		// Each TestServer adds its own handler to the shared "Minecraft" logger, so every server's
		// list collects all messages logged after it was made.
		Logger.getLogger("Minecraft").addHandler(new Handler() {
			public void publish(LogRecord r) {
				log.add(r.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		});
	}

	String command(String sender, String line) {
		StringBuilder out = new StringBuilder();
		dispatchCommand(new CommandSender(sender) {
			public void sendMessage(String message) {
				out.append(message).append('\n');
			}
		}, line);
		return out.toString();
	}
}
