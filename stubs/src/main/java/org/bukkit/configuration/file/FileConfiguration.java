// Stand-in for Bukkit's FileConfiguration: only the members BackupLikeMe calls. A path is split by
// the path separator into nested sections. See README.md.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class FileConfiguration {

	protected Map<String, Object> root = new LinkedHashMap<String, Object>();
	private final Options options = new Options();

	public Options options() {
		return options;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public Object get(String path) {
		Object node = root;
		for (String key : split(path)) {
			if (!(node instanceof Map))
				return null;
			node = ((Map<?, ?>) node).get(key);
		}
		return node;
	}

	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = split(path);
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1; i++) {
			Object child = section.get(keys[i]);
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				section.put(keys[i], child);
			}
			section = (Map<String, Object>) child;
		}
		section.put(keys[keys.length - 1], value);
	}

	/** Writes the configuration to file, making its missing parent folders. */
	public abstract void save(File file) throws IOException;

	private String[] split(String path) {
		return path.split(Pattern.quote(String.valueOf(options.pathSeparator)), -1);
	}

	public static class Options {

		private char pathSeparator = '.';

		public Options pathSeparator(char value) {
			pathSeparator = value;
			return this;
		}
	}
}
