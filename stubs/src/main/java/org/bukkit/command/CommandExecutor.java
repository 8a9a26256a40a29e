// Stand-in for Bukkit's CommandExecutor. See README.md.
package org.bukkit.command;

public interface CommandExecutor {

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
