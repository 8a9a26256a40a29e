// Stand-in for Bukkit's Plugin: only what the scheduler needs of it. See README.md.
package org.bukkit.plugin;

import org.bukkit.Server;

public interface Plugin {

	Server getServer();
}
