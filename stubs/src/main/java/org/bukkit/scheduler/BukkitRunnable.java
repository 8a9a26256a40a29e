// Stand-in for Bukkit's BukkitRunnable: only the member BackupLikeMe calls. See README.md.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {

	public BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
		return plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
	}
}
