// Stand-in for Bukkit's CommandSender: only the member BackupLikeMe calls. See README.md.
package org.bukkit.command;

public interface CommandSender {

	void sendMessage(String message);
}
