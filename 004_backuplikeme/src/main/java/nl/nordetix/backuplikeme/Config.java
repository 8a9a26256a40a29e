package nl.nordetix.backuplikeme;

import java.util.Arrays;
import java.util.List;

import nl.nordetix.config.Configurable;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the plugin's settings as public fields, whose initial values are the defaults, and passes
 * itself and its class to the Configurable base. BackupLikeMe calls load() once on enable. Manager
 * reads the fields directly and calls save() after each timed backup, so the last-backup time
 * survives a restart. The underscore prefixes group the settings into timed backups, Dropbox, FTP
 * and the message texts.
 */
public class Config extends Configurable{
    
    public boolean DeleteAfterUpload = true;
    /**
     * Arrays.asList gives a fixed-size list. Manager.loadEnabled turns each entry into a File
     * relative to the working directory and hands the list to every ZipClass.
     */
    public List<String> IgnoreList = Arrays.asList(new String[]{"backups", "plugins/Dynmap", "libs"});
    
    public boolean TimedBackup_enabled = false;
    /**
     * Minutes between timed backups. The default, 24 * 60 = 1440, is one day.
     */
    public int TimedBackup_Interval = 24 * 60;
    /**
     * Epoch milliseconds of the last timed backup. Zero makes the first timer check after enable
     * start a backup.
     */
    public long TimedBackup_LastBackup = 0;
    
    public boolean Dropbox_enabled = false;
    public String Dropbox_dropboxFolder = "backups";
    /**
     * Chunk size handed to DropboxUploader: 1024 * 1000 = 1,024,000 bytes. FTP_bytesPerUpload has
     * the same default.
     */
    public int Dropbox_bytesPerUpload = 1024 * 1000;
    
    public boolean FTP_enabled = false;
    public String FTP_ftpFolder = "backups";
    public int FTP_bytesPerUpload = 1024 * 1000;
    public String FTP_host = "localhost";
    public int FTP_port = 21;
    public String FTP_username = "changeme";
    public String FTP_password = "changeme";
    
    /**
     * Texts sent to a command sender through Manager.send have '&' color codes translated. Texts
     * logged by the upload thread and the Dropbox auth lines are not translated.
     */
    public String Messages_NoArgsGiven = "I need arguments to function";
    public String Messages_OnlyFromConsole = "This command can only be used by the console";
    public String Messages_ArgumentsUnknown = "That is an unknown argument";
    public String Messages_BackupStarted = "Starting backup";
    public String Messages_WaitingTillDone = "Waiting till all methods are done uploading";
    
    /**
     * {url} in each line is replaced with the Dropbox authorization URL before the line is sent.
     */
    public List<String> Messages_Dropbox_AuthLines = Arrays.asList("1. Go to {url}",
            "2. Click \"Allow\", probably have to login for this",
            "3. Copy the authorization code",
            "4. Perform \"/backuplikeme dropbox <authorization code>\"");
    public String Messages_Dropbox_Error = "An error occured when authorizing dropbox";
    public String Messages_Dropbox_AuthComplete = "Dropbox authentication complete";
    public String Messages_Dropbox_UploadDone = "Dropbox done uploading";
    public String Messages_Dropbox_AuthFileNotFound = "Dropbox authentication file not found";
    public String Messages_FTP_UploadDone = "FTP Done uploading";
    
    
    public Config(JavaPlugin plugin){
        super(plugin, Config.class);
    }
    
}
