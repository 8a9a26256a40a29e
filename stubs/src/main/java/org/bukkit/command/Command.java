// Stand-in for Bukkit's Command: handed to CommandExecutor.onCommand. See README.md.
package org.bukkit.command;

public abstract class Command {
}
