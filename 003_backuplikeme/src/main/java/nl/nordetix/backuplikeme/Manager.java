/*
 * Runs backups and the plugin's command. A backup, started by "start" or by the once-a-minute
 * timer, zips the server folder on its own thread, uploads the zip to Dropbox and/or FTP, and may
 * then delete it. Each backup thread first joins the thread before it, so backups run one after
 * another. loadEnabled must run before any backup or Dropbox command, because it fills ignoreList,
 * the FTP settings and the Dropbox app info. disable stops the timer and the log messages and then
 * waits for the last thread.
 */
package nl.nordetix.backuplikeme;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxAuthInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuthNoRedirect;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nl.nordetix.backuplikeme.uploaders.DropboxUploader;
import nl.nordetix.backuplikeme.uploaders.FTPSettings;
import nl.nordetix.backuplikeme.uploaders.FTPUploader;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class Manager implements CommandExecutor {

    private final Config config;
    private File dropboxFile;
    private DbxWebAuthNoRedirect dropboxWebAuth;
    private DbxRequestConfig dropboxRequestConfig;
    private DbxAppInfo dropboxAppInfo;
    private FTPSettings ftpSettings;
    private final BackupLikeMe plugin;
    private Thread uploadThread = null;
    private List<String> ignoreList = new ArrayList<String>();
    private String dropboxAuthUrl;
    private BukkitRunnable checkerRunnable;
    private BukkitTask checkerTask;
    private boolean shouldStop = false;

    public Manager(BackupLikeMe plugin, Config config) {
        // The Dropbox token file in the plugin data folder. dropboxSettings writes it and
        // DropboxUploader reads it.
        this.dropboxFile = new File(plugin.getDataFolder() + File.separator + "AUTHFILE");
        this.plugin = plugin;
        this.config = config;
        if (config.TimedBackup_enabled) {
            this.checkerRunnable = new BukkitRunnable() {

                @Override
                public void run() {
                    long currentMillis = Calendar.getInstance().getTimeInMillis();
                    // 60L makes the product a long. With the default of 1440 minutes, a backup
                    // runs once 86,400,000 ms have passed since TimedBackup_LastBackup.
                    long requiredMillis = config.TimedBackup_LastBackup + (config.TimedBackup_Interval * 60L * 1000);
                    if (requiredMillis < currentMillis) {
                        startBackup();
                        // Stored and saved so the interval counts from this backup, including
                        // after a restart.
                        config.TimedBackup_LastBackup = currentMillis;
                        config.save();
                    }
                }
            };
            // 20 * 60 = 1200 ticks, which is one minute at 20 ticks per second, for both the first
            // delay and the period. The check runs on the main thread, and startBackup only starts
            // a thread.
            checkerTask = checkerRunnable.runTaskTimer(plugin, 20 * 60, 20 * 60);

        }

    }

    public void disable() {
        // From here on the upload thread schedules no log messages on the disabled plugin, which
        // would throw and end the thread before its uploads and the delete.
        shouldStop = true;
        if (checkerTask != null) {
            checkerTask.cancel();
        }
        // Only the thread from the latest startBackup is waited on; it waits for the one before it,
        // so shutdown blocks until every upload ends.
        if (uploadThread != null) {
            if (uploadThread.isAlive()) {
                try {
                    plugin.getLogger().info(config.Messages_WaitingTillDone);
                    uploadThread.join();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Copies the ignore list, so later changes to config.IgnoreList do not affect backups.
     */
    public void loadEnabled() {
        dropboxAppInfo = new DbxAppInfo("YOUR_APP_KEY", "YOUR_APP_SECRET");
        dropboxRequestConfig = new DbxRequestConfig("examples-authorize", Locale.getDefault().toString());
        ftpSettings = new FTPSettings(config.FTP_host, config.FTP_port, config.FTP_username, config.FTP_password);
        for (String path : config.IgnoreList) {
            ignoreList.add(path);
        }
    }

    private void startBackup() {
        // Calendar.MONTH counts from 0, hence the +1. Day 5 of the third month at 14:07 gives
        // "5_3_<year>_14_7", with no zero padding, so two backups in the same minute get the same
        // name.
        final String moment = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_" + Calendar.getInstance().get(Calendar.YEAR) + "_" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "_" + Calendar.getInstance().get(Calendar.MINUTE);
        // Read before uploadThread is replaced, so the new thread can join the one before it.
        final Thread previous = uploadThread;
        uploadThread = new Thread() {

            @Override
            public void run() {
                // One backup at a time: this one starts when the one before it has ended.
                try {
                    if (previous != null)
                        previous.join();
                } catch (InterruptedException e) {
                    return;
                }
                final ZipClass zip = new ZipClass(new File("backups" + File.separator + "backup_" + moment + ".zip"), new File("."), ignoreList);
                File uploadFile = zip.zipit();
                // Null means zipping failed, so nothing is uploaded or deleted.
                if (uploadFile == null)
                    return;
                // Stays true when neither destination is enabled.
                boolean uploaded = true;

                if (config.Dropbox_enabled) {
                    if (!dropboxFile.exists()) {
                        send(config.Messages_Dropbox_AuthFileNotFound);
                    } else {
                        DropboxUploader loader = new DropboxUploader(uploadFile, dropboxFile, config.Dropbox_dropboxFolder + "/backup_" + moment + ".zip", config.Dropbox_bytesPerUpload);
                        if (loader.upload())
                            send(config.Messages_Dropbox_UploadDone);
                        else
                            uploaded = false;
                    }
                }

                if (config.FTP_enabled) {
                    FTPUploader loader = new FTPUploader(uploadFile, config.FTP_ftpFolder, config.FTP_bytesPerUpload, ftpSettings);
                    if (loader.upload())
                        send(config.Messages_FTP_UploadDone);
                    else
                        uploaded = false;
                }

                // Kept when an upload failed.
                if (config.DeleteAfterUpload && uploaded) {
                    if (!uploadFile.delete()) {
                        // Fallback: the JVM removes the file when it exits.
                        uploadFile.deleteOnExit();
                    }
                }

            }

            // Logs on the main server thread
            public void send(final String message) {
                if (shouldStop)
                    return;
                // Runs the logging on the main server thread at a later tick.
                plugin.getServer().getScheduler().runTask(plugin, new Runnable() {

                    @Override
                    public void run() {
                        plugin.getLogger().info(message);
                    }
                });
            }
        };
        uploadThread.start();
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

        if (args.length == 0) {
            send(sender, config.Messages_NoArgsGiven);
            return true;
        }

        // The subcommand is matched without regard to case.
        String argCommand = args[0].toLowerCase();
        switch (argCommand) {
        case "start": {
            send(sender, config.Messages_BackupStarted);
            startBackup();
            return true;
        }
        case "dropbox": {
            if (!(sender instanceof ConsoleCommandSender)) {
                send(sender, config.Messages_OnlyFromConsole);
                return true;
            }
            // Only the console can authorize, so the URL and code go through the server console.
            dropboxSettings(sender, args);
            return true;
        }
        }

        send(sender, config.Messages_ArgumentsUnknown);
        return true;
    }

    private void send(CommandSender sender, String message) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }

    private void dropboxSettings(CommandSender sender, String[] args) {
        // Created once and reused, so the URL shown and the later finish(code) belong to the same
        // authorization.
        if (dropboxWebAuth == null) {
            dropboxWebAuth = new DbxWebAuthNoRedirect(dropboxRequestConfig, dropboxAppInfo);
            dropboxAuthUrl = dropboxWebAuth.start();
        }
        if (args.length == 1) {
            for (String s : config.Messages_Dropbox_AuthLines) {
                // Pattern.quote is needed because '{' and '}' are regex metacharacters.
                sender.sendMessage(s.replaceAll(Pattern.quote("{url}"), dropboxAuthUrl));
            }
            return;
        } else if (args.length == 2) {
            String code = args[1];
            code = code.trim();
            DbxAuthFinish authFinish;
            try {
                authFinish = dropboxWebAuth.finish(code);
            } catch (DbxException ex) {
                send(sender, config.Messages_Dropbox_Error);
                System.err.println("Error in DbxWebAuth.start: " + ex.getMessage());
                return;
            }

            // Only the access token and host are kept. DropboxUploader reads them from
            // dropboxFile.
            DbxAuthInfo authInfo = new DbxAuthInfo(authFinish.accessToken, dropboxAppInfo.host);
            try {
                DbxAuthInfo.Writer.writeToFile(authInfo, dropboxFile);
            } catch (IOException ex) {
                System.err.println("Error saving to <auth-file-out>: " + ex.getMessage());
                return;
            }

            send(sender, config.Messages_Dropbox_AuthComplete);
        }
    }
}
