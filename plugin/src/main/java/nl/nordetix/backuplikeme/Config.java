/*
 * Holds every setting and message text as public fields whose initial values are the defaults. The
 * plugin class and Manager read these fields directly, and Manager writes TimedBackup_LastBackup
 * back and saves. The class itself only passes the plugin and its own Class to the Configurable_v2
 * constructor.
 */
package nl.nordetix.backuplikeme;

import java.util.Arrays;
import java.util.List;

import nl.nordetix.config.Configurable_v2;

import org.bukkit.plugin.java.JavaPlugin;

public class Config extends Configurable_v2 {
	
	public String libLocation = "libs";
	public boolean DeleteAfterUpload = true;
	/**
	 * Copied into Manager's ignore list and handed to ZipClass; the default includes "backups",
	 * the folder the zip itself is written to.
	 */
	public List<String> IgnoreList = Arrays.asList(new String[] { "backups", "plugins/Dynmap", "libs" });
	
	public boolean TimedBackup_enabled = false;
	/**
	 * Manager converts this to milliseconds: 1440 * 60 * 1000 = 86,400,000.
	 */
	public int TimedBackup_Interval = 1440; // in minutes (1440 == 1 day)
	/**
	 * Milliseconds since the epoch at the start of the last timed backup. With 0, the first check,
	 * one minute after enabling, starts a backup.
	 */
	public long TimedBackup_LastBackup = 0;
	
	public boolean Dropbox_enabled = false;
	public String Dropbox_dropboxFolder = "/backups";
	public int Dropbox_bytesPerUpload = 1024000;
	
	public boolean FTP_enabled = false;
	public String FTP_ftpFolder = "backups";
	public int FTP_bytesPerUpload = 1024000;
	public String FTP_host = "localhost";
	public int FTP_port = 21;
	public String FTP_username = "changeme";
	public String FTP_password = "changeme";

	
	public String Messages_NoArgsGiven = "I need arguments to function";
	public String Messages_OnlyFromConsole = "This command can only be used by the console";
	public String Messages_ArgumentsUnknown = "That is an unknown argument";
	public String Messages_BackupStarted = "Starting backup";
	public String Messages_WaitingTillDone = "Waiting till all methods are done uploading";

	/**
	 * Sent line by line without colour translation, with {url} replaced by the Dropbox
	 * authorization URL.
	 */
	public List<String> Messages_Dropbox_AuthLines = Arrays.asList(new String[] { "1. Go to {url}",
			"2. Click \"Allow\", probably have to login for this", "3. Copy the authorization code",
			"4. Perform \"/backuplikeme dropbox <authorization code>\"" });
	public String Messages_Dropbox_Error = "An error occured when authorizing dropbox";
	public String Messages_Dropbox_AuthComplete = "Dropbox authentication complete";
	public String Messages_Dropbox_UploadDone = "Dropbox done uploading";
	public String Messages_Dropbox_AuthFileNotFound = "Dropbox authentication file not found";
	public String Messages_FTP_UploadDone = "FTP Done uploading";

	public Config(JavaPlugin plugin) {
		super(plugin, Config.class);
	}
	
}
