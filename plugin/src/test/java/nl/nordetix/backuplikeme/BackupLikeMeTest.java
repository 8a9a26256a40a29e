/*
 * Drives the built plug-in end to end. Each test starts ServerRun processes on a temporary server
 * folder, types console commands and awaits their output. It then checks what the runs left
 * behind: config.yml read with SnakeYAML, zips in backups, and files in the folder of a local
 * Apache FTP server. The helpers at the bottom build the config.yml text that ServerRun writes
 * before the start. Tests that start an FTP server stop it in a finally block.
 */
package nl.nordetix.backuplikeme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

/** One test a job of the plug-in, each on a server folder of its own. */
class BackupLikeMeTest {

	@TempDir
	Path folder;

	@Test
	void enableWritesEveryDefaultExtractsTheLibrariesAndRegistersTheCommand() throws Exception {
		// No config is written, so the plug-in creates config.yml from its defaults; the
		// mixed-case command name still works because ConsoleServer and JavaPlugin.getCommand
		// lower-case command names.
		try (ServerRun server = new ServerRun(folder, null)) {
			server.type("BackupLikeMe");
			server.await("I need arguments to function");
			assertEquals(0, server.stop());
		}
		Map<String, Object> config = config(folder);
		for (Field field : Config.class.getFields()) {
			Object node = config;
			// A field named A_B is looked up as key B inside section A. A missing last key leaves
			// null for assertNotNull, while a missing section makes the next get throw.
			for (String key : field.getName().split("_"))
				node = ((Map<?, ?>) node).get(key);
			assertNotNull(node, field.getName());
		}
		assertEquals("localhost", section(config, "FTP").get("host"));
		for (String lib : List.of("dropbox-core-sdk-3.0.6.jar", "jackson-core-2.9.6.jar", "commons-net.jar"))
			assertTrue(Files.isRegularFile(folder.resolve("libs").resolve(lib)), lib);
	}

	@Test
	void anEditedSettingIsUsedAfterARestartWithItsColourCodes() throws Exception {
		try (ServerRun server = new ServerRun(folder, null)) {
			assertEquals(0, server.stop());
		}
		Path file = folder.resolve("plugins/BackupLikeMe/config.yml");
		// The new text is quoted because YAML would read an unquoted value starting with & as an
		// anchor; the await then expects &c turned into the section sign.
		Files.writeString(file, Files.readString(file).replace("That is an unknown argument", "'&cNo such argument'"));
		try (ServerRun server = new ServerRun(folder, null)) {
			server.type("backuplikeme foo");
			server.await("\u00A7cNo such argument");
		}
	}

	@Test
	void anUnknownArgumentIsAnswered() throws Exception {
		try (ServerRun server = new ServerRun(folder, null)) {
			server.type("backuplikeme foo");
			server.await("That is an unknown argument");
		}
	}

	@Test
	void startZipsTheServerFolderLessThePathsThatStartWithAnIgnoredPrefix() throws Exception {
		// These paths are one kept file, a symbolic link whose target does not exist, and a file
		// under plugins/DynmapOld. The expected entries below leave out the link, that file and
		// the jars in libs.
		Files.writeString(Files.createDirectories(folder.resolve("world")).resolve("level.dat"), "level");
		Files.createSymbolicLink(folder.resolve("world/gone.dat"), folder.resolve("moved/gone.dat"));
		Files.writeString(Files.createDirectories(folder.resolve("plugins/DynmapOld")).resolve("tile"), "tile");
		try (ServerRun server = new ServerRun(folder, "DeleteAfterUpload: false\n")) {
			server.type("backuplikeme start");
			server.await("Starting backup");
			assertEquals(0, server.stop());
		}
		File[] zips = folder.resolve("backups").toFile().listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().matches("backup_\\d{1,2}_\\d{1,2}_\\d{4}_\\d{1,2}_\\d{1,2}\\.zip"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			assertEquals(Set.of("world/level.dat", "plugins/BackupLikeMe.jar", "plugins/BackupLikeMe/config.yml"),
					zip.stream().map(entry -> entry.getName()).collect(Collectors.toSet()));
		}
	}

	@Test
	void theZipLandsInTheFtpFolderAndIsThenDeletedButKeptWhenTheLoginFails(@TempDir Path ftpHome) throws Exception {
		Files.writeString(folder.resolve("level.dat"), "level");
		int port = freePort();
		// The first run logs in as backup with password secret and must log that FTP is done; the
		// removal of the zip from backups is polled because it may come after that line.
		FtpServer ftp = ftpServer(ftpHome, port);
		try {
			try (ServerRun server = new ServerRun(folder, ftpConfig(port, false))) {
				server.type("backuplikeme start");
				server.await("[BackupLikeMe] FTP Done uploading");
				ServerRun.eventually(() -> folder.resolve("backups").toFile().list().length == 0, "the zip deleted");
			}
			// Only the password changes, since secret appears nowhere else in the text; the failed
			// login must leave its zip in backups.
			try (ServerRun server = new ServerRun(folder, ftpConfig(port, false).replace("secret", "wrong"))) {
				server.type("backuplikeme start");
				server.await("Starting backup");
				assertEquals(0, server.stop());
				assertFalse(server.printed("FTP Done uploading"));
			}
			assertEquals(1, folder.resolve("backups").toFile().list().length);
		} finally {
			ftp.stop();
		}
		// The upload is expected in saved under the FTP user's home, and the single file there
		// must hold level.dat with the text written before the first run.
		File[] landed = ftpHome.resolve("saved").toFile().listFiles();
		assertEquals(1, landed.length);
		try (ZipFile zip = new ZipFile(landed[0])) {
			assertEquals("level", new String(zip.getInputStream(zip.getEntry("level.dat")).readAllBytes()));
		}
	}

	@Test
	void dropboxWithoutTheAuthFileIsReportedAndFtpStillRuns(@TempDir Path ftpHome) throws Exception {
		int port = freePort();
		FtpServer ftp = ftpServer(ftpHome, port);
		try {
			try (ServerRun server = new ServerRun(folder, ftpConfig(port, true))) {
				server.type("backuplikeme start");
				server.await("[BackupLikeMe] Dropbox authentication file not found");
				server.await("[BackupLikeMe] FTP Done uploading");
				assertEquals(0, server.stop());
			}
			// Linked, but the Dropbox host can't be reached: no "done", and the zip is kept.
			Files.writeString(folder.resolve("plugins/BackupLikeMe/AUTHFILE"), "{\"access_token\": \"token\", \"host\": "
					+ "{\"api\": \"localhost\", \"content\": \"localhost\", \"web\": \"localhost\", \"notify\": \"localhost\"}}");
			try (ServerRun server = new ServerRun(folder, ftpConfig(port, true))) {
				server.type("backuplikeme start");
				server.await("[BackupLikeMe] FTP Done uploading");
				assertEquals(0, server.stop());
				assertFalse(server.printed("Dropbox done uploading"));
			}
			assertEquals(1, folder.resolve("backups").toFile().list().length);
		} finally {
			ftp.stop();
		}
	}

	@Test
	void dropboxOnTheConsoleListsTheStepsWithTheAuthorizeUrl() throws Exception {
		try (ServerRun server = new ServerRun(folder, null)) {
			server.type("backuplikeme dropbox");
			server.await("1. Go to https://www.dropbox.com/oauth2/authorize?");
			server.await("4. Perform \"/backuplikeme dropbox <authorization code>\"");
		}
	}

	@Test
	void dropboxFromAnotherSenderIsRefused() {
		// The plug-in runs in this JVM with no server, jar or commands, with the temporary folder
		// as its data folder, and Manager is called directly.
		BackupLikeMe plugin = new BackupLikeMe();
		plugin.init(null, null, folder.toFile(), "BackupLikeMe", Map.of());
		Config config = new Config(plugin);
		config.load();
		List<String> replies = new ArrayList<>();
		// replies::add works as a CommandSender, whose one stub method is sendMessage, but it is
		// not a ConsoleCommandSender, so the dropbox command must answer only with its refusal.
		new Manager(plugin, config).onCommand(replies::add, null, "backuplikeme", new String[] { "dropbox" });
		assertEquals(List.of("This command can only be used by the console"), replies);
	}

	@Test
	void aTimedBackupStartsOnceTheIntervalHasPassedAndSavesItsTime(@TempDir Path notDue) throws Exception {
		// Both servers run at once: notDue's last backup is now and folder's is 0, so only folder
		// is due.
		long now = System.currentTimeMillis();
		try (ServerRun waiting = new ServerRun(notDue, timedConfig(now))) {
			// Awaiting this reply makes sure the waiting server is enabled and ticking while the
			// other one backs up; its unchanged LastBackup and missing backups folder then show
			// that its timer did not fire.
			waiting.type("backuplikeme foo");
			waiting.await("That is an unknown argument");
			try (ServerRun due = new ServerRun(folder, timedConfig(0))) {
				// lastBackup throws while config.yml lacks the key, which eventually counts as not
				// met yet.
				ServerRun.eventually(() -> lastBackup(folder) != 0, "LastBackup saved");
				assertEquals(0, due.stop());
			}
			assertEquals(0, waiting.stop());
		}
		assertTrue(lastBackup(folder) >= now);
		assertEquals(1, folder.resolve("backups").toFile().list().length);
		assertEquals(now, lastBackup(notDue));
		assertFalse(Files.exists(notDue.resolve("backups")));
	}

	@Test
	void backupsRunOneAtATimeAndStopWaitsForThemAll() throws Exception {
		// A bare ServerSocket accepts the connection but never greets as an FTP server would, so
		// the first upload stays blocked on it.
		try (ServerSocket silentFtp = new ServerSocket(0);
				ServerRun server = new ServerRun(folder, ftpConfig(silentFtp.getLocalPort(), false))) {
			server.type("backuplikeme start");
			server.type("backuplikeme start");
			Socket first = silentFtp.accept();
			silentFtp.setSoTimeout(3000);
			// With the first connection still open, no second connection may arrive within 3
			// seconds, which shows the second backup waits for the first.
			assertThrows(SocketTimeoutException.class, silentFtp::accept, "the second backup did not wait");
			server.type("stop");
			server.await("[BackupLikeMe] Waiting till all methods are done uploading");
			// Closing the first connection ends that upload, and the queued backup then connects;
			// a second later stop must still be holding the server alive.
			first.close();
			silentFtp.setSoTimeout(0);
			Socket second = silentFtp.accept();
			Thread.sleep(1000);
			assertTrue(server.alive());
			second.close();
			assertEquals(0, server.exitCode());
		}
	}

	private static Map<String, Object> config(Path folder) throws Exception {
		Map<String, Object> config = new Yaml().load(Files.readString(folder.resolve("plugins/BackupLikeMe/config.yml")));
		// SnakeYAML gives null for an empty document, which becomes an empty map here.
		return config == null ? Map.of() : config;
	}

	private static Map<?, ?> section(Map<String, Object> config, String name) {
		return (Map<?, ?>) config.getOrDefault(name, Map.of());
	}

	private static long lastBackup(Path folder) throws Exception {
		return ((Number) section(config(folder), "TimedBackup").get("LastBackup")).longValue();
	}

	private static String timedConfig(long lastBackup) {
		// LastBackup takes the caller's milliseconds, and DeleteAfterUpload false keeps the zip in
		// backups so it can be counted.
		return "DeleteAfterUpload: false\nTimedBackup:\n  enabled: true\n  Interval: 60\n  LastBackup: " + lastBackup + "\n";
	}

	private static String ftpConfig(int port, boolean dropbox) {
		// No host is given, so the default of localhost applies; the user and password match the
		// account that ftpServer creates.
		return "Dropbox:\n  enabled: " + dropbox + "\nFTP:\n  enabled: true\n  ftpFolder: saved\n  port: " + port
				+ "\n  username: backup\n  password: secret\n";
	}

	private static int freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** An FTP server on localhost, where user backup may write to home. */
	private static FtpServer ftpServer(Path home, int port) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("secret");
		user.setHomeDirectory(home.toString());
		// Without WritePermission the user could log in but could not store the zip.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}
}
