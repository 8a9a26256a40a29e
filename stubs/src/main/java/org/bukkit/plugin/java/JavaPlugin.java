// Stand-in for Bukkit's JavaPlugin: only the members BackupLikeMe calls. The host
// (standin.ConsoleServer) hands it its server, jar, data folder and commands through init.
// See README.md.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private File file;
	private File dataFolder;
	private Logger logger;
	private Map<String, PluginCommand> commands;

	/** Called by the host before onEnable; commands are keyed by their lower-case names. */
	public final void init(Server server, File file, File dataFolder, final String name,
			Map<String, PluginCommand> commands) {
		this.server = server;
		this.file = file;
		this.dataFolder = dataFolder;
		this.commands = commands;
		this.logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				System.out.println("[" + name + "] " + record.getMessage());
			}
		};
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase(Locale.ROOT));
	}

	protected File getFile() {
		return file;
	}

	@Override
	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}
}
