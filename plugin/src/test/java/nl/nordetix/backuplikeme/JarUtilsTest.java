/*
 * Runs JarUtils.extractFromJar against target/BackupLikeMe.jar, so the plug-in must be built
 * first, and expects an entry that jar lacks to throw a FileNotFoundException whose message names
 * the entry.
 */
package nl.nordetix.backuplikeme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarUtilsTest {

	/** BackupLikeMe.loadJars stops at the first Google jar, which the plug-in jar does not carry. */
	@Test
	void anEntryTheJarLacksFailsNamingItAndWritesNothing(@TempDir Path dir) {
		Path lib = dir.resolve("libs/google-api-client-1.25.0.jar");
		Exception missing = assertThrows(FileNotFoundException.class, () -> JarUtils.extractFromJar(
				lib.getFileName().toString(), lib.toString(), new JarFile("target/BackupLikeMe.jar")));
		assertTrue(missing.getMessage().contains("google-api-client-1.25.0.jar"));
		// Nothing is written because extractFromJar looks for the entry before it makes any folder
		// or copies anything.
		assertFalse(Files.exists(lib));
	}
}
