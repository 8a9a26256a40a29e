/*
 * Bukkit plugin entry point. On enable it prepares the bundled library jars, reads the settings
 * and builds the manager, then routes the BackupLikeMe command to it. On disable it lets the
 * manager wait for a running upload.
 */
package nl.nordetix.backuplikeme;

import java.io.File;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;

public class BackupLikeMe extends JavaPlugin{

	
	private Config config;
	private Manager manager;
	
	@Override
	public void onEnable() {
		// This runs before Config and Manager are built, so every jar has been passed to
		// addClassPath first.
		loadJars();
		
		this.config = new Config(this);
		this.manager = new Manager(this, config);
		manager.loadEnabled();
		
		getCommand("BackupLikeMe").setExecutor(manager);
		this.saveConfig();
	}
	
	@Override
	public void onDisable() {
		this.manager.disable();
	}
	
	private void loadJars(){
		try{
			File[] libs = new File[]{
				new File("libs" + File.separator + "dropbox-core-sdk.jar"),
				new File("libs" + File.separator + "jackson-core.jar"),
				new File("libs" + File.separator + "commons-net.jar")
			};
			for(File lib: libs){
				// Only a jar missing from libs under the working directory is copied out of this
				// plugin's own jar. Existing copies are reused as they are.
				if(!lib.exists())
					JarUtils.extractFromJar(lib.getName(), lib.getAbsolutePath(), new JarFile(this.getFile()));
				JarUtils.addClassPath(lib);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
