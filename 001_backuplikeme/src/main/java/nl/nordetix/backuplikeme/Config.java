/*
 * Loads plugin settings from config.yml into the public fields of this class, whose initial values
 * act as defaults. The constructor creates the file if needed. It writes each missing key with its
 * default, copies every stored value back into its field, and saves the file. The private inner
 * helper loads the YAML lazily on first access and saves it.
 */
package nl.nordetix.backuplikeme;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class Config {

	public boolean DeleteAfterUpload = true;
	public List<String> IgnoreList = Arrays.asList(new String[]{
		"backups",
		"plugins/Dynmap",
		"libs"
	});
	
	public boolean Dropbox_enabled = false;
	public String Dropbox_dropboxFolder = "backups";
	public int Dropbox_bytesPerUpload = 1024000;
	
	public boolean FTP_enabled = false;
	public String FTP_ftpFolder = "backups";
	public int FTP_bytesPerUpload = 1024000;
	public String FTP_host = "localhost";
	public int FTP_port = 21;
	public String FTP_username ="changeme";
	public String FTP_password="changeme";
	
	public String Messages_NoArgsGiven = "I need arguments to function";
	public String Messages_OnlyFromConsole = "This command can only be used by the console";
	public String Messages_ArgumentsUnknown = "That is an unknown argument";
	public String Messages_BackupStarted = "Starting backup";
	public String Messages_WaitingTillDone = "Waiting till all methods are done uploading";
	
	public List<String> Messages_Dropbox_AuthLines = Arrays.asList(new String[]{
		"1. Go to {url}", "2. Click \"Allow\", probably have to login for this", "3. Copy the authorization code", "4. Perform \"/backuplikeme dropbox <authorization code>\""
	});
	public String Messages_Dropbox_Error = "An error occured when authorizing dropbox";
	public String Messages_Dropbox_AuthComplete = "Dropbox authentication complete";
	public String Messages_Dropbox_UploadDone = "Dropbox done uploading";
	public String Messages_Dropbox_AuthFileNotFound = "Dropbox authentication file not found";
	
	public String Messages_FTP_UploadDone = "FTP Done uploading";
	
	public Config(JavaPlugin plugin){
		
		try {
			CustomConfig file = new CustomConfig(new File(plugin.getDataFolder() + File.separator +"config.yml"));
			file.saveDefaultConfig();
			FileConfiguration config = file.getConfig();
			// With '_' as separator, a field name becomes a nested key. For example, FTP_port is
			// stored as port under an FTP section, and Messages_Dropbox_AuthLines sits three
			// levels deep.
			config.options().pathSeparator('_');
			
			// getFields returns only public fields, so the private inner helper never becomes a
			// key.
			for(Field field: this.getClass().getFields()){
				String name = field.getName();
				field.setAccessible(true);
				if(!config.contains(name))
					config.set(name, field.get(this));
				
				
				// If a stored value's type does not match the field, for example text under
				// FTP_port, the exception is caught below. The loop then stops, the later fields
				// keep their defaults, and the file is not saved.
				field.set(this, config.get(name));
			}
			file.saveConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Wraps a single YAML file. Loading is deferred until getConfig first runs.
	 */
	private class CustomConfig{
		private File configFile;
		private FileConfiguration fileConfiguration;
		
		public CustomConfig(File file) {
			this.configFile = file;
		}
		
		public void reloadConfig(){
			fileConfiguration = YamlConfiguration.loadConfiguration(this.configFile);
		}
		
		public FileConfiguration getConfig(){
			// The first call reads the file from disk, and later calls return the same in-memory
			// object until reloadConfig runs.
			if(fileConfiguration == null) reloadConfig();
			return fileConfiguration;
		}
		
		public void saveConfig(){
			// Saving does nothing until getConfig or reloadConfig has loaded the file.
			if((fileConfiguration == null) || (configFile == null)) return;
			try{
				this.getConfig().save(configFile);
			}catch(IOException ex){
				System.out.println("Could not save config to " + configFile);
				ex.printStackTrace();
			}
		}
		
		public void saveDefaultConfig(){
			try{
				// An existing file is left untouched, and an absent one is created empty so
				// loading finds a file. Errors, such as a missing data folder, are only printed.
				if(!configFile.exists()) configFile.createNewFile();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
}
