/*
 * Runs standin.ConsoleServer as a child Java process whose working directory is the given server
 * folder, with the built plug-in jar copied into its plugins folder. A test writes console lines
 * with type, waits for output with await or checks it with printed, and ends normally with stop.
 * close kills the process forcibly, so a try-with-resources block also ends a run that never
 * stopped.
 */
package nl.nordetix.backuplikeme;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;

import org.yaml.snakeyaml.Yaml;

import standin.ConsoleServer;

/** The built plug-in, run by the stand-in console server in a server folder of its own. */
class ServerRun implements AutoCloseable {

	private final Process process;
	/**
	 * CopyOnWriteArrayList lets printed search the lines while the reader thread is still adding
	 * to them.
	 */
	private final List<String> output = new CopyOnWriteArrayList<>();

	/** Puts the jar in folder/plugins, and config.yml beside it when one is given, then starts. */
	ServerRun(Path folder, String config) throws Exception {
		Path data = Files.createDirectories(folder.resolve("plugins/BackupLikeMe"));
		Files.copy(Path.of("target/BackupLikeMe.jar"), folder.resolve("plugins/BackupLikeMe.jar"),
				StandardCopyOption.REPLACE_EXISTING);
		if (config != null)
			Files.writeString(data.resolve("config.yml"), config);
		// Only the stub classes and SnakeYAML go on the class path; ConsoleServer loads the
		// plug-in jar itself from plugins.
		String classPath = location(ConsoleServer.class) + File.pathSeparator + location(Yaml.class);
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.net=ALL-UNNAMED", "-cp", classPath, ConsoleServer.class.getName())
				.directory(folder.toFile()).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream()))
				.lines().forEach(line -> {
					System.out.println("  | " + line);
					output.add(line);
				}));
		reader.setDaemon(true);
		reader.start();
	}

	private static String location(Class<?> type) throws Exception {
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	void type(String line) throws Exception {
		process.getOutputStream().write((line + "\n").getBytes());
		process.getOutputStream().flush();
	}

	void await(String text) throws Exception {
		eventually(() -> printed(text), "output: " + text);
	}

	boolean printed(String text) {
		return output.stream().anyMatch(line -> line.contains(text));
	}

	boolean alive() {
		return process.isAlive();
	}

	int exitCode() throws Exception {
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the server did not exit");
		return process.exitValue();
	}

	/**
	 * Returns 0 once the server has disabled its plug-ins and reached System.exit(0); a server
	 * that hangs fails the test after 60 seconds in exitCode.
	 */
	int stop() throws Exception {
		type("stop");
		return exitCode();
	}

	@Override
	public void close() {
		process.destroyForcibly();
	}

	/** Checks condition every 100 ms for up to 100 s; one that throws, as on a file half written, is not met yet. */
	static void eventually(Callable<Boolean> condition, String what) throws Exception {
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(100); System.nanoTime() < end; Thread.sleep(100)) {
			try {
				if (condition.call())
					return;
			} catch (Exception e) {
			}
		}
		fail("timed out waiting for " + what);
	}
}
