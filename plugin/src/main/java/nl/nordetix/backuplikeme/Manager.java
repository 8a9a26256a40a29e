/*
 * Runs backups and handles the BackupLikeMe command. A backup starts either from the "start"
 * subcommand or from a timer that checks once a minute whether the interval has passed. Each
 * backup runs on its own thread: it waits for the previous backup thread, zips the working
 * directory into backups, uploads the zip to Dropbox and/or FTP as enabled, then may delete it.
 * The console-only "dropbox" subcommand runs the authorization code flow and writes the auth file
 * that uploads read. loadEnabled must run before any backup or command, and disable stops the
 * timer and waits for uploads.
 */
package nl.nordetix.backuplikeme;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxAuthInfo;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWebAuth;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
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
	private DbxWebAuth dropboxWebAuth;
	private DbxRequestConfig dropboxRequestConfig;
	private DbxAppInfo dropboxAppInfo;
	private FTPSettings ftpSettings;
	
	private final BackupLikeMe plugin;

	/**
	 * Newest backup thread; startBackup replaces it, and the new thread joins the old one.
	 */
	private Thread uploadThread = null;
	private List<String> ignoreList = new ArrayList<String>();
	private String dropboxAuthUrl;
	
	private BukkitRunnable checkerRunnable;
	private BukkitTask checkerTask;

	/**
	 * Set by disable; backup threads check it before scheduling log messages.
	 */
	private boolean shouldStop = false;

	public Manager(BackupLikeMe plugin, Config config) {

		dropboxFile = new File(plugin.getDataFolder() + File.separator + "AUTHFILE");

		this.plugin = plugin;
		this.config = config;
		
		// The timer exists only if timed backups are enabled at construction; otherwise
		// checkerTask stays null and disable skips it.
		if(config.TimedBackup_enabled){
			checkerRunnable = new BukkitRunnable() {
				public void run() {
					long currentMillis = Calendar.getInstance().getTimeInMillis();
					// Multiplying by 60L makes the product a long, so large intervals do not
					// overflow int.
					long requiredMillis = config.TimedBackup_LastBackup + (config.TimedBackup_Interval * 60L * 1000);
					
					// Example: a LastBackup of 0 and the default 1440 minutes give 86,400,000 ms,
					// which is below the current time, so the first check starts a backup.
					// LastBackup is set to the check time, not to the end of the backup, and is
					// saved at once.
					if(requiredMillis < currentMillis){
						startBackup();
						config.TimedBackup_LastBackup = currentMillis;
						config.save();
					}
				}
			};
			// 20*60 is 1200 ticks, one minute at Bukkit's 20 ticks per second, used for both the
			// first delay and the period; that delay also lets loadEnabled run before the first
			// check.
			checkerTask = checkerRunnable.runTaskTimer(plugin, 20*60, 20*60);
		}
	}

	public void disable() {
		shouldStop = true;
		// The timer is cancelled before waiting, so no new backup starts during the join.
		if(checkerTask != null) checkerTask.cancel();
		
		if (uploadThread != null && uploadThread.isAlive()) {
			try {
				plugin.getLogger().info(config.Messages_WaitingTillDone);
				// This blocks shutdown until the upload finishes. Only the most recently started
				// thread is tracked; it waits for the one before it, so all are waited for. An
				// interrupt is swallowed.
				uploadThread.join();
			} catch (Exception e) {
			}
		}
	}

	public void loadEnabled() {
		dropboxAppInfo = new DbxAppInfo("YOUR_APP_KEY", "YOUR_APP_SECRET");
		dropboxRequestConfig = new DbxRequestConfig("BackupLikeMe");
		
		ftpSettings = new FTPSettings(config.FTP_host, config.FTP_port, config.FTP_username, config.FTP_password);
		
		// Entries are appended, so calling this twice would list each path twice.
		for (String path : config.IgnoreList) {
			ignoreList.add(path);
		}

	}
	
	private void startBackup(){
		// The name parts are day_month_year_hour_minute without zero padding; MONTH is zero-based,
		// hence the +1. Backups started in the same minute share one file name.
		final String moment = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "_"
				+ (Calendar.getInstance().get(Calendar.MONTH) + 1) + "_" + Calendar.getInstance().get(Calendar.YEAR)
				+ "_" + Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "_"
				+ Calendar.getInstance().get(Calendar.MINUTE);

		// Captured before the field is replaced, so the new thread can join the backup that was
		// already running.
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

				ZipClass zip = new ZipClass(new File("backups" + File.separator + "backup_" + moment + ".zip"),
						new File("."), ignoreList);
				File uploadFile = zip.zipit();
				if (uploadFile == null)
					return;
				boolean uploaded = true;

				if (config.Dropbox_enabled) {
					// A missing auth file only logs a message; uploaded stays true, so the zip can
					// still be deleted.
					if (!dropboxFile.exists()) {
						send(config.Messages_Dropbox_AuthFileNotFound);
					} else {
						DropboxUploader loader = new DropboxUploader(uploadFile, dropboxFile,
								config.Dropbox_dropboxFolder + "/backup_" + moment + ".zip",
								config.Dropbox_bytesPerUpload);
						if (loader.upload())
							send(config.Messages_Dropbox_UploadDone);
						else
							uploaded = false;
					}
				}
				
				if(config.FTP_enabled){
					FTPUploader loader = new FTPUploader(uploadFile, config.FTP_ftpFolder,
							config.FTP_bytesPerUpload, ftpSettings);
					if (loader.upload())
						send(config.Messages_FTP_UploadDone);
					else
						uploaded = false;
				}
				
				// The zip is deleted only after every enabled upload has succeeded. If deletion
				// fails, it is deferred to JVM exit.
				if (config.DeleteAfterUpload && uploaded) {
					if (!uploadFile.delete()) {
						uploadFile.deleteOnExit();
					}
				}
			}

			public void send(final String message) {
				// Log lines go through the main thread's scheduler. Once shouldStop is set they
				// are dropped, since the main thread is then blocked in disable's join.
				if (!shouldStop) {
					plugin.getServer().getScheduler().runTask(plugin, new Runnable() {
						public void run() {
							plugin.getLogger().info(message);
						}
					});
				}
			}

		};
		uploadThread.start();
		
	}
	

	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {

		// Every path returns true, so Bukkit never shows the command's usage text.
		if (args.length == 0) {
			send(sender, config.Messages_NoArgsGiven);
			return true;
		}

		// Lower-cased, so "START" and "start" both match.
		String argCommand = args[0].toLowerCase();

		switch (argCommand) {
		case "dropbox":
			if (!(sender instanceof ConsoleCommandSender)) {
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

	private void send(CommandSender sender, String message) {
		// '&' colour codes in the message texts are turned into Minecraft colour codes.
		sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
	}

	private void dropboxSettings(CommandSender sender, String[] args) {
		// The web auth session and its URL are created once, so every later call shows the same
		// URL and finishes with the same session.
		if (dropboxWebAuth == null) {
			dropboxWebAuth = new DbxWebAuth(dropboxRequestConfig, dropboxAppInfo);
			// withNoRedirect makes Dropbox show the code to the user, who then passes it as the
			// second argument.
			DbxWebAuth.Request webAuthRequest = DbxWebAuth.newRequestBuilder().withNoRedirect().build();

			dropboxAuthUrl = dropboxWebAuth.authorize(webAuthRequest);
		}

		// One argument shows the instructions, two finish authorization, and any other count does
		// nothing.
		if (args.length == 1) {
			for (String s : config.Messages_Dropbox_AuthLines) {
				// Pattern.quote keeps the braces in {url} from being read as a regex quantifier.
				sender.sendMessage(s.replaceAll(Pattern.quote("{url}"), dropboxAuthUrl));
			}
		}

		else if (args.length == 2) {
			// Get the authorization code that the user supplied.
			String code = args[1];
			code = code.trim();

			// Have the web auth library turn the code into an access token
			DbxAuthFinish authFinish;
			try {
				authFinish = dropboxWebAuth.finishFromCode(code);
			} catch (DbxException ex) {
				send(sender, config.Messages_Dropbox_Error);
				System.err.println("Error in DbxWebAuth.start: " + ex.getMessage());
				return;
			}
			// Bundle up the authorization information into an object that we
			// can serialize.
			DbxAuthInfo authInfo = new DbxAuthInfo(authFinish.getAccessToken(), dropboxAppInfo.getHost());

			// Write out that object to the auth file.
			try {
				// This auth file in the plugin data folder is what backup threads check before a
				// Dropbox upload.
				DbxAuthInfo.Writer.writeToFile(authInfo, dropboxFile);
			} catch (IOException ex) {
				System.err.println("Error saving to <auth-file-out>: " + ex.getMessage());
				return;
			}

			send(sender, config.Messages_Dropbox_AuthComplete);
		}
	}

}
