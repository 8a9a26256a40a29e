/*
 * Keeps the plugin's user-facing messages, with defaults in public fields, in step with a
 * Language.yml file in the plugin's data folder. The constructor makes sure the file exists, loads
 * it through the inner helper, writes any missing defaults into it, copies the file's values back
 * into the fields, and saves. The helper loads the file lazily on its first getConfig call.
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

public class Language {

	public String NOARGSGIVEN="I need arguments to function";
	public String ONLYFROMCONSOLE="This command can only be used by the console";
	public String ARGSUNKNOWN="That is an unknown argument";
	
	public List<String> DROPBOXLINES=Arrays.asList("1. Go to {url}","2. Click \"Allow\", probably have to login for this","3. Copy the authorization code","4. Perform \"/backuplikeme dropbox <authorization code>\"");
	public String DROPBOXERROR="An error occured when authorizing dropbox";
	public String DROPBOXAUTHCOMPLETE="Dropbox authentication complete";
	
	public String BACKUPSTART="Starting backup";
	
	public Language(JavaPlugin instance){
		try {
			CustomConfig languageCfgHandler=new CustomConfig(new File(instance.getDataFolder()+File.separator+"Language.yml"));
			languageCfgHandler.saveDefaultConfig();
			FileConfiguration language=languageCfgHandler.getConfig();
			// Every all-uppercase public field is a message: write its default to the file if missing, then load the file's value
			for(Field field:this.getClass().getFields()){
				String s=field.getName();
				// Only names equal to their uppercase form count as messages, so DROPBOXLINES
				// passes and a name like fooBar would be skipped.
				if(s.toUpperCase().equals(s)){
					field.setAccessible(true);
					if(!language.contains(s)){
						language.set(s, field.get(this));
					}
					// A file value of the wrong type makes this set throw, which jumps to the
					// catch below and leaves later fields at their defaults and the file unsaved.
					field.set(this, language.get(s));
				}
			}
			languageCfgHandler.saveConfig();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class CustomConfig{

		private File configFile;
		private FileConfiguration fileConfiguration;

		public CustomConfig(File file){
			this.configFile=file;
		}
		public void reloadConfig(){
			this.fileConfiguration=YamlConfiguration.loadConfiguration(this.configFile);
		}
		public FileConfiguration getConfig(){
			// Loads lazily on first access.
			if (fileConfiguration==null){
				this.reloadConfig();
			}
			return this.fileConfiguration;
		}
		public void saveConfig(){
			// Nothing is written unless getConfig has already loaded the file, which the
			// constructor does before saving.
			if ( (fileConfiguration == null) || (configFile == null) ){
				return;
			}
			else{ 
				try {
					this.getConfig().save(configFile);
				} catch (IOException ex) {
					System.out.println("Could not save config to "+configFile);
					ex.printStackTrace();
				}
			}
		}
		public void saveDefaultConfig(){
			try{
				// The new file is empty, so every default is then missing from it and gets written
				// in.
				if(!configFile.exists()){
					configFile.createNewFile();
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}	
	}
}
