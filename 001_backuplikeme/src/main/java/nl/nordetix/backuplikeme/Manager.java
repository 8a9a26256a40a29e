/*
 * Handles the backuplikeme command and runs backups. The start subcommand zips the working
 * directory, minus the configured ignore paths, on the calling thread. A background thread then
 * uploads the zip to Dropbox and/or FTP and may delete it afterwards. The dropbox subcommand,
 * console only, walks through authorization and saves the resulting token to AUTHFILE, which the
 * upload thread later reads. loadEnabled must run before any command, because it builds the
 * Dropbox app settings, the FTP settings and the ignore list those paths use.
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

public class Manager implements CommandExecutor {

	private Config config;
	/**
	 * Holds only the most recently started upload thread. disable waits on this one alone.
	 */
	private Thread uploadThread = null;
	
	private File dropboxFile;
	private DbxWebAuthNoRedirect dropboxWebAuth;
	private DbxRequestConfig dropboxRequestConfig;
	private DbxAppInfo dropboxAppInfo;
	
	private FTPSettings ftpSettings;
	
	private BackupLikeMe plugin;
	private List<File> ignoreList = new ArrayList<File>();
	
	private String dropboxAuthUrl;
	
	private boolean shouldStop = false;
	
	public Manager(BackupLikeMe plugin, Config config){
		// The token file is written by dropboxSettings and read by the upload thread.
		dropboxFile = new File(plugin.getDataFolder() + File.separator + "AUTHFILE");
		this.plugin = plugin;
		this.config = config;
		
	}
	
	public void disable(){
		// After this is set, the upload thread no longer schedules log messages on the disabled
		// plugin, which would throw and end the thread before its uploads and the delete.
		shouldStop = true;
		if(uploadThread != null && uploadThread.isAlive()){
			try{
				plugin.getLogger().info(config.Messages_WaitingTillDone);
				uploadThread.join();
			}catch(Exception e){}
		}
	}
	
	public void loadEnabled(){
		
		dropboxAppInfo = new DbxAppInfo("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
		dropboxRequestConfig = new DbxRequestConfig("examples-authorize", Locale.getDefault().toString());
		// FTP settings are fixed here from the values Config loaded at enable time.
		ftpSettings = new FTPSettings(config.FTP_host, config.FTP_port, config.FTP_username, config.FTP_password);
		
		for(String path: config.IgnoreList){
			ignoreList.add(new File(path));
		}
	}
	
	private void startBackup(){
		// Calendar.MONTH is zero-based, so March contributes 2, and no field is zero-padded. The
		// same stamp names both the local zip and the Dropbox file.
		final String moment = Calendar.getInstance().get(Calendar.DATE) + "_" +
								Calendar.getInstance().get(Calendar.MONTH) + "_" +
								Calendar.getInstance().get(Calendar.YEAR) + "_" +
								Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "_" +
								Calendar.getInstance().get(Calendar.MINUTE);
		
		ZipClass zip = new ZipClass(new File("backups" + File.separator + "backup_" + moment + ".zip"), new File("."), ignoreList);
		// Zipping runs synchronously on the thread that issued the command. The result is null if
		// zipping failed.
		final File uploadFile = zip.zipit();
		
		uploadThread = new Thread(){
			public void run(){
				if(uploadFile == null) return;
				// This stays true when neither upload method is enabled or Dropbox has no token
				// file. In that case, with DeleteAfterUpload set, the new zip is deleted.
				boolean uploaded = true;
				
				if(config.Dropbox_enabled){
					
					if(!dropboxFile.exists()){
						this.send(config.Messages_Dropbox_AuthFileNotFound);
					}else{
						// The remote path is the configured folder plus "/backup_" + moment +
						// ".zip", with "/" as separator whatever the local OS.
						DropboxUploader loader = new DropboxUploader(uploadFile, dropboxFile, config.Dropbox_dropboxFolder + "/backup_" + moment + ".zip", config.Dropbox_bytesPerUpload);
						if(loader.upload())
							this.send(config.Messages_Dropbox_UploadDone);
						else
							uploaded = false;
					}
				}
				if(config.FTP_enabled){
					FTPUploader loader = new FTPUploader(uploadFile, config.FTP_ftpFolder, config.FTP_bytesPerUpload, ftpSettings);
					if(loader.upload())
						this.send(config.Messages_FTP_UploadDone);
					else
						uploaded = false;
				}
				
				// Runs after both uploads, and only when they succeeded. If the delete fails, removal is
				// deferred to JVM exit.
				if(config.DeleteAfterUpload && uploaded){
					if(!uploadFile.delete()) uploadFile.deleteOnExit();
				}
				
			}
			public void send(final String message){
				if(shouldStop) return;
				// The message is handed to the server scheduler, so logging happens on the main
				// server thread rather than this one.
				plugin.getServer().getScheduler().runTask(plugin, new Runnable(){
					@Override
					public void run(){
						plugin.getLogger().info(message);
					}
				});
			}
		};
		uploadThread.start();
	}
	
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// Every branch returns true, so Bukkit never prints the command's usage text.
		if(args.length == 0){
			send(sender, config.Messages_NoArgsGiven);
			return true;
		}
		
		String argCommand = args[0].toLowerCase();
		switch(argCommand){
			case "dropbox":
				if(!(sender instanceof ConsoleCommandSender)){
					send(sender, config.Messages_OnlyFromConsole);
					return true;
				}
				dropboxSettings(sender, args);
				return true;
			case "start":
				send(sender, config.Messages_BackupStarted);
				startBackup();
				return true;
		}
		
		send(sender, config.Messages_ArgumentsUnknown);
		return true;
	}
	
	private void send(CommandSender sender, String message){
		// Codes prefixed with '&' in configured messages are turned into chat colors.
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}
	
	/* DROPBOX AUTHENTICATION */
	
	private void dropboxSettings(CommandSender sender, String[] args){
		
		// The web auth flow is created once and reused, so the code passed later is finished
		// against the same flow whose URL was shown.
		if(dropboxWebAuth == null){
			dropboxWebAuth = new DbxWebAuthNoRedirect(dropboxRequestConfig, dropboxAppInfo);
			dropboxAuthUrl = dropboxWebAuth.start();
		}
		
		// A bare "dropbox" prints the configured steps. Pattern.quote makes the braces in {url}
		// match literally.
		if(args.length == 1){
			for(String s: config.Messages_Dropbox_AuthLines)
				sender.sendMessage(s.replaceAll(Pattern.quote("{url}"), dropboxAuthUrl));
				
			return;
		}else if(args.length == 2){
			String code = args[1];
			code = code.trim();
			
			DbxAuthFinish authFinish;
	        try {
	            authFinish = dropboxWebAuth.finish(code);
	        } catch (DbxException ex) {
	        	this.send(sender, config.Messages_Dropbox_Error);
	        	
	            System.err.println("Error in DbxWebAuth.start: " + ex.getMessage());
	            return;
	        }

	        // Only the access token and the app's host are kept. This is what gets written to
	        // AUTHFILE.
	        DbxAuthInfo authInfo = new DbxAuthInfo(authFinish.accessToken, dropboxAppInfo.host);
	        try {
	            DbxAuthInfo.Writer.writeToFile(authInfo, dropboxFile);
	        } catch (IOException ex) {
	            System.err.println("Error saving to <auth-file-out>: " + ex.getMessage());
	            return;
	        }
	        
	        this.send(sender, config.Messages_Dropbox_AuthComplete);
		}

    }
}
