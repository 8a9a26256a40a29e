package nl.nordetix.backuplikeme;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Takes the libraries that ride inside the plugin jar out to disk and puts them on the plugin's
 * class path.
 */
public class JarUtils {

	/**
	 * Copies entry of jar to destination, making its folders, then closes jar. An entry the jar
	 * lacks throws a FileNotFoundException that names it.
	 */
	public static void extractFromJar(String entry, String destination, JarFile jar) throws Exception {
		try (JarFile in = jar) {
			JarEntry jarEntry = in.getJarEntry(entry);
			if (jarEntry == null)
				throw new FileNotFoundException(entry + " is not in " + in.getName());
			File file = new File(destination).getAbsoluteFile();
			file.getParentFile().mkdirs();
			try (InputStream stream = in.getInputStream(jarEntry)) {
				Files.copy(stream, file.toPath());
			}
		}
	}

	/**
	 * Adds the jar to the class loader that loaded the plugin. On Java 9+ this needs the server to
	 * run with --add-opens java.base/java.net=ALL-UNNAMED.
	 */
	public static void addClassPath(File jar) throws Exception {
		Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		addURL.setAccessible(true);
		addURL.invoke(JarUtils.class.getClassLoader(), jar.toURI().toURL());
	}

}
