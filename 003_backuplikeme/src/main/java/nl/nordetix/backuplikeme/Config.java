/*
 * Holds every setting and message text, each as a public field with its default, and passes its
 * own class to Configurable.
 */
package nl.nordetix.backuplikeme;

import java.util.Arrays;
import java.util.List;

import nl.nordetix.config.Configurable;

import org.bukkit.plugin.java.JavaPlugin;

public class Config extends Configurable {
    /**
     * Folder, relative to the working directory, where BackupLikeMe looks for and extracts the
     * library jars.
     */
    public String libLocation = "libs";
    public boolean DeleteAfterUpload = true;
    /**
     * Path prefixes with '/' between names, relative to the server folder. ZipClass.listAll skips
     * any path that starts with one of them.
     */
    public List<String> IgnoreList = Arrays.asList(new String[] { "backups", "plugins/Dynmap", "libs" });
    public boolean TimedBackup_enabled = false;
    /**
     * In minutes: 24 * 60 = 1440 is one day, which Manager turns into 86,400,000 ms.
     */
    public int TimedBackup_Interval = 24 * 60;
    /**
     * Epoch milliseconds of the last timed backup. At 0 the first timed check starts a backup.
     */
    public long TimedBackup_LastBackup = 0;
    public boolean Dropbox_enabled = false;
    public String Dropbox_dropboxFolder = "backups";
    /**
     * Bytes per upload step passed to the uploader: 1024 * 1000 = 1,024,000.
     */
    public int Dropbox_bytesPerUpload = 1024 * 1000;
    public boolean FTP_enabled = false;
    public String FTP_ftpFolder = "backups";
    public int FTP_bytesPerUpload = 1024 * 1000;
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
     * "{url}" is replaced with the Dropbox authorization URL. These lines are sent without '&'
     * colour translation.
     */
    public List<String> Messages_Dropbox_AuthLines = Arrays.asList(new String[] { "1. Go to {url}", "2. Click \"Allow\", probably have to login for this", "3. Copy the authorization code", "4. Perform \"/backuplikeme dropbox <authorization code>\"" });
    public String Messages_Dropbox_Error = "An error occured when authorizing dropbox";
    public String Messages_Dropbox_AuthComplete = "Dropbox authentication complete";
    public String Messages_Dropbox_UploadDone = "Dropbox done uploading";
    public String Messages_Dropbox_AuthFileNotFound = "Dropbox authentication file not found";
    public String Messages_FTP_UploadDone = "FTP Done uploading";

    public Config(JavaPlugin javaPlugin) {
        super(javaPlugin, Config.class);
    }
}
