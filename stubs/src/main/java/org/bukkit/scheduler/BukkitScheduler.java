// Stand-in for Bukkit's BukkitScheduler: delays and periods count in ticks, 20 a second. See README.md.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

	/** Runs task on the server's main thread at the next tick; callable from any thread. */
	BukkitTask runTask(Plugin plugin, Runnable task);

	BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
