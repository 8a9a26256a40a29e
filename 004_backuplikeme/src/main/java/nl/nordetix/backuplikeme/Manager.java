/*
 * Runs backups and serves the plugin's command. A backup is started either by the "start" argument
 * or, when timed backups were enabled at construction, by a once-a-minute timer. It runs on a new
 * thread: the thread zips the working directory into backups, uploads the zip to Dropbox and/or
 * FTP as configured, and may delete it. Each new thread first joins the previous one, so backups
 * run one after another, and disable() waits on the newest. loadEnabled() must run before any
 * backup or dropbox command, because it builds the ignore list, the FTP settings and the Dropbox
 * app info.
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

public class Manager implements CommandExecutor{

    private final Config config;
    
    /**
     * The dropbox command writes this file and DropboxUploader reads it. Whether it exists decides
     * if the Dropbox upload is tried.
     */
    private File dropboxFile;
    /**
     * Created on the first dropbox command and then kept, so the URL shown to the user and the
     * later finish call belong to the same flow.
     */
    private DbxWebAuthNoRedirect dropboxWebAuth;
    private DbxRequestConfig dropboxRequestConfig;
    private DbxAppInfo dropboxAppInfo;
    private FTPSettings ftpSettings;
    private final BackupLikeMe plugin;
    
    /**
     * The newest upload thread. startBackup and disable read and replace it from the main server
     * thread.
     */
    private Thread uploadThread = null;
    /**
     * Filled by loadEnabled and shared by reference with every ZipClass.
     */
    private List<File> ignoreList = new ArrayList<>();
    private String dropboxAuthUrl;
    
    private BukkitRunnable checkerRunnable;
    private BukkitTask checkerTask;
    
    /**
     * Upload threads read this in send.
     */
    private boolean shouldStop = false;
    
    public Manager(final BackupLikeMe plugin, final Config config){
        this.dropboxFile = new File(plugin.getDataFolder() + File.separator + "AUTHFILE");
        this.plugin = plugin;
        this.config = config;
        
        // Read only here, so turning timed backups on or off takes effect at the next enable. The
        // timer's first run comes after loadEnabled has been called.
        if(config.TimedBackup_enabled){
            checkerRunnable = new BukkitRunnable() {

                @Override
                public void run() {
                    long currentMillis = Calendar.getInstance().getTimeInMillis();
                    // Example: 1440 minutes gives 86,400,000 ms. 60L makes the product a long, so
                    // large intervals do not overflow int.
                    long requiredMillis = config.TimedBackup_LastBackup + (config.TimedBackup_Interval * 60L * 1000);
                    
                    // Strictly later: with a last backup at T and a 1440-minute interval, the
                    // first check after T + 86,400,000 ms starts the backup.
                    if(requiredMillis < currentMillis){
                        startBackup();
                        
                        // Stores the check time, not the time the backup ended, so the next
                        // interval counts from when this one was started.
                        config.TimedBackup_LastBackup = currentMillis;
                        config.save();
                    }
                }
            };
            // Check once a minute (1200 ticks)
            checkerTask = checkerRunnable.runTaskTimer(plugin, 1200, 1200);
        }
    }
    
    public void disable(){
        // From here on the upload thread schedules no log messages on the disabled plugin, which
        // would throw and end the thread before its uploads and the delete.
        shouldStop = true;
        if(checkerTask != null){
            checkerTask.cancel();
        }
        
        // Blocks shutdown until the running upload finishes; it waits for the one before it, so
        // all are waited for. An interrupted wait is ignored.
        if(uploadThread != null && uploadThread.isAlive()){
            try{
                plugin.getLogger().info(config.Messages_WaitingTillDone);
                uploadThread.join();
            }
            catch(Exception e){}
        }
    }
    
    public void loadEnabled(){
        // The Dropbox app identity, used for the authorization flow and as the host stored with
        // the token.
        dropboxAppInfo = new DbxAppInfo("YOUR_APP_KEY","YOUR_APP_SECRET");
        dropboxRequestConfig = new DbxRequestConfig("examples-authorize", Locale.getDefault().toString());
        ftpSettings = new FTPSettings(config.FTP_host, config.FTP_port, config.FTP_username, config.FTP_password);
 
        // Appends without clearing, so each call adds the entries again.
        for(String path : config.IgnoreList){
            ignoreList.add(new File(path));
        }
    }
    
    private void startBackup(){
        // Built as day_month_year_hour_minute without zero padding. Calendar months start at 0,
        // hence the + 1. The same text names both the local zip and the Dropbox file.
        final String moment = Calendar.getInstance().get(Calendar.DATE) + "_" + (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_" + Calendar.getInstance().get(Calendar.YEAR) + "_" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "_" + Calendar.getInstance().get(Calendar.MINUTE);
        
        // Captured before the field is replaced, so the new thread can wait for the thread it
        // replaces.
        final Thread previous = uploadThread;
        uploadThread = new Thread() {
            public void run(){
                // One backup at a time: this one starts when the one before it has ended.
                try{
                    if(previous != null)
                        previous.join();
                }
                catch(InterruptedException e){
                    // If the wait is interrupted, this backup is dropped with no zip and no
                    // message.
                    return;
                }
                ZipClass zip = new ZipClass(new File("backups" + File.separator + "backup_" + moment + ".zip"), new File("."), ignoreList);
                File uploadFile = zip.zipit();
                // A null result from zipit ends the backup with no upload and no message.
                if(uploadFile == null)
                    return;
                // Stays true when no method is enabled or when AUTHFILE is missing, so in those
                // cases the zip can still be deleted.
                boolean uploaded = true;
                
                if(config.Dropbox_enabled){
                    if(!dropboxFile.exists()){
                        send(config.Messages_Dropbox_AuthFileNotFound);
                    }
                    else{
                        // The remote path is the configured folder plus the zip's own name.
                        DropboxUploader loader = new DropboxUploader(uploadFile, dropboxFile, config.Dropbox_dropboxFolder + "/backup_" + moment + ".zip", config.Dropbox_bytesPerUpload);
                        if(loader.upload())
                            send(config.Messages_Dropbox_UploadDone);
                        else
                            uploaded = false;
                    }
                }
                
                if(config.FTP_enabled){
                    // FTP gets only the folder. The remote file name is left to FTPUploader.
                    FTPUploader loader = new FTPUploader(uploadFile, config.FTP_ftpFolder, config.FTP_bytesPerUpload, ftpSettings);
                    if(loader.upload())
                        send(config.Messages_FTP_UploadDone);
                    else
                        uploaded = false;
                }

                    
                // Deletes only after every enabled upload has succeeded. If the delete fails, it is
                // retried at JVM exit.
                if(config.DeleteAfterUpload && uploaded){
                    if(!uploadFile.delete())
                            uploadFile.deleteOnExit();
                }
            }
            // Hands logging to the main server thread through the scheduler, and does nothing once
            // disable has begun.
            public void send(final String message){
                if(shouldStop)
                    return;
                plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
                    public void run() {
                        plugin.getLogger().info(message);
                    }
                });
            }
        };
        
        uploadThread.start();
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        // Every path returns true, so Bukkit never shows the command's usage text.
        if(args.length == 0){
            send(sender, config.Messages_NoArgsGiven);
            return true;
        }
        
        // Lower-casing makes the sub-command case-insensitive. Arguments after "start" are
        // ignored.
        String argCommand = args[0].toLowerCase();
        switch(argCommand){
            case "start":
                send(sender, config.Messages_BackupStarted);
                startBackup();
                return true;
            case "dropbox":
                if(!(sender instanceof ConsoleCommandSender)){
                    send(sender, config.Messages_OnlyFromConsole);
                    return true;
                }
                dropboxSettings(sender, args);
                return true;
        }
        
        
        send(sender, config.Messages_ArgumentsUnknown);
        return true;
    }
    
    /**
     * Turns '&' color codes into chat colors before sending.
     */
    private void send(CommandSender sender, String message){
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
    }
    
    private void dropboxSettings(CommandSender sender, String[] args){
        if(dropboxWebAuth == null){
            dropboxWebAuth = new DbxWebAuthNoRedirect(dropboxRequestConfig, dropboxAppInfo);
            dropboxAuthUrl = dropboxWebAuth.start();
        }
        
        // With only "dropbox" given, each instruction line is sent with {url} filled in.
        // Pattern.quote makes the braces match literally.
        if(args.length == 1){
            for(String line : config.Messages_Dropbox_AuthLines){
                sender.sendMessage(line.replaceAll(Pattern.quote("{url}"), dropboxAuthUrl));
            }
            return;
        }
        else if(args.length == 2){
            String code = args[1];
            
            code = code.trim();
            DbxAuthFinish authFinish;
            try {
                // Finishes the same flow whose URL was shown to the user.
                authFinish = dropboxWebAuth.finish(code);
            }
            catch (DbxException ex) {
                send(sender, config.Messages_Dropbox_Error);
                System.err.println("Error in DbxWebAuth.start: " + ex.getMessage());
                return;
            }
            
            // Pairs the access token with the app's host, so both are stored in AUTHFILE for
            // DropboxUploader.
            DbxAuthInfo authInfo = new DbxAuthInfo(authFinish.accessToken, dropboxAppInfo.host);
            
            try {
                // On a write failure the sender gets no message; only stderr records it.
                DbxAuthInfo.Writer.writeToFile(authInfo, dropboxFile);
            }
            catch (IOException ex) {
                System.err.println("Error saving to <auth-file-out>: " + ex.getMessage());
                return;
            }
            send(sender, config.Messages_Dropbox_AuthComplete);
            return;
        }
    }
}
