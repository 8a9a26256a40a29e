// Stand-in for Bukkit's Server: only the member BackupLikeMe calls. See README.md.
package org.bukkit;

import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

	BukkitScheduler getScheduler();
}
