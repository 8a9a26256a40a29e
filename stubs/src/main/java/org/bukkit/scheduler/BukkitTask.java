// Stand-in for Bukkit's BukkitTask. See README.md.
package org.bukkit.scheduler;

public interface BukkitTask {

	void cancel();
}
