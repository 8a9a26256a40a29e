/*
 * Sets up the backup plugin when the server enables it and hands shutdown to the manager. On
 * enable it loads the config, puts the bundled library jars on the class path, and then builds the
 * manager that handles commands and backups.
 */
package nl.nordetix.backuplikeme;

import java.io.File;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;

public class BackupLikeMe extends JavaPlugin {
    private Config config;
    private Manager manager;

    @Override
    public void onEnable() {
        config = new Config(this);
        config.load();

        // Runs after config.load() because the jar paths use libLocation, and before the Manager
        // is built because the Manager uses the Dropbox classes.
        loadJars();

        manager = new Manager(this, config);
        manager.loadEnabled();
        getCommand("BackupLikeMe").setExecutor(manager);
    }

    @Override
    public void onDisable() {
        manager.disable();
    }

    private void loadJars() {
        try {

            final File libs[] = new File[] { new File(config.libLocation + File.separator + "dropbox-core-sdk.jar"), new File(config.libLocation + File.separator + "jackson-core.jar"), new File(config.libLocation + File.separator + "commons-net.jar") };

            for (final File lib : libs) {
                if (!lib.exists()) {
                    // A missing jar is copied out of this plugin's own jar file under the same
                    // file name.
                    JarUtils.extractFromJar(lib.getName(), lib.getAbsolutePath(), new JarFile(this.getFile()));
                }
                JarUtils.addClassPath(lib);
            }

        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
