// Stand-in for Bukkit's ConsoleCommandSender: the sender of commands typed on the console. See README.md.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
