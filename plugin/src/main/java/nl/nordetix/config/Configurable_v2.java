package nl.nordetix.config;

import java.io.File;
import java.lang.reflect.Field;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Binds every public field of type to config.yml in the plugin's data folder. A field's
 * initializer is its default, and '_' is the path separator, so FTP_host is stored as key host
 * inside section FTP.
 */
public class Configurable_v2 {

	private final File file;
	private final Class<?> type;
	private FileConfiguration config;

	public Configurable_v2(JavaPlugin plugin, Class<?> type) {
		this.file = new File(plugin.getDataFolder(), "config.yml");
		this.type = type;
	}

	/**
	 * Writes each missing key with its field's default, then lets every field take the file's
	 * value. A value of the wrong type makes field.set throw, which ends the loop before the save.
	 * A missing file reads as empty, and the save makes it and its folder.
	 */
	public void load() {
		try {
			config = YamlConfiguration.loadConfiguration(file);
			config.options().pathSeparator('_');

			for (Field field : type.getFields()) {
				if (!config.contains(field.getName()))
					config.set(field.getName(), field.get(this));
				field.set(this, config.get(field.getName()));
			}
			config.save(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes every field's current value back to the file.
	 */
	public void save() {
		try {
			for (Field field : type.getFields())
				config.set(field.getName(), field.get(this));
			config.save(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
