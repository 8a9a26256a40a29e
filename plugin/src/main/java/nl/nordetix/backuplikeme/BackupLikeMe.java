/*
 * Bukkit plugin entry point that wires the pieces together on enable. It loads the settings, makes
 * sure the bundled Dropbox, Google and FTP library jars exist on disk, then builds the Manager,
 * prepares its settings and registers it as the executor for the BackupLikeMe command. On disable
 * it hands off to Manager.disable, which cancels the timed check and waits for any running backup
 * upload. The order of steps in onEnable matters because each step reads what the step before it
 * set up.
 */
package nl.nordetix.backuplikeme;

import java.io.File;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;

public class BackupLikeMe extends JavaPlugin {
	
	private Config config;
	private Manager manager;

	@Override
	public void onEnable(){
		
		config = new Config(this);
		// Loading must come before loadJars, since every jar path is built from
		// config.libLocation.
		config.load();
		
		// Runs before the Manager is built, so the jars are in place before Manager, which imports
		// com.dropbox.core types, is constructed.
		loadJars();
		
		manager = new Manager(this, config);
		// loadEnabled must follow the constructor: it fills in the Dropbox app info, the FTP
		// settings and the ignore list that backups and the dropbox command use.
		manager.loadEnabled();
		
		this.getCommand("BackupLikeMe").setExecutor(manager);

	}
	
	@Override
	public void onDisable() {
		// Blocks until the newest backup thread ends, so server shutdown waits for running
		// uploads.
		manager.disable();
	}
	
	/**
	 * Each jar path is relative to libLocation, and the Google jars sit in a google subfolder;
	 * with the default "libs" the gson jar is libs/google/gson-2.1.jar.
	 */
	private void loadJars(){
		try{
			File[] libs = {
					new File(config.libLocation + File.separator + "dropbox-core-sdk-3.0.6.jar"),
					new File(config.libLocation + File.separator + "jackson-core-2.9.6.jar"),
					new File(config.libLocation + File.separator + "commons-net.jar"),
					
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-android-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-appengine-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-gson-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-jackson2-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-java6-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-client-servlet-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-api-services-drive-v3-rev127-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-http-client-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-http-client-android-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-http-client-appengine-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-http-client-gson-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-http-client-jackson2-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-http-client-jdo-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-oauth-client-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-oauth-client-appengine-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-oauth-client-java6-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-oauth-client-jetty-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"google-oauth-client-servlet-1.25.0.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"gson-2.1.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"httpclient-4.5.5.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"javax.servlet-api-4.0.1.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"jdo2-api-2.3-eb.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"jetty-6.1.26.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"jetty-util-6.1.26.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"jsr305-3.0.2.jar"),
					new File(config.libLocation + File.separator + "google" + File.separator + 
							"transaction-api-1.1.jar"),	
			};
			for(File lib : libs)
			{
				// A missing jar is copied out of this plugin's own jar, and the entry is looked up
				// by bare file name only, so libs/google/gson-2.1.jar is extracted from the entry
				// gson-2.1.jar. Jars already on disk are used as they are.
				if(!lib.exists())
					JarUtils.extractFromJar(lib.getName(),lib.getAbsolutePath(), new JarFile(this.getFile()));
				JarUtils.addClassPath(lib);
			}
		}
		catch(Exception e){
			// One try covers the whole loop, so the first failure stops every later jar from being
			// extracted or added, and the error is only printed.
			e.printStackTrace();
		}
	}
	
}
