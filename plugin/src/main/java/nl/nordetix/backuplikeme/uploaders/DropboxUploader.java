package nl.nordetix.backuplikeme.uploaders;

import com.dropbox.core.DbxAuthInfo;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Uploads one file to dropboxPath through a Dropbox upload session, sending dropboxBytes per
 * request. upload() returns false when any step fails.
 */
public class DropboxUploader
{

	private File fileToUpload;
	private File dropboxFile;
	private FileInputStream in;
	private String dropboxPath;
	private int dropboxBytes;

	public DropboxUploader(File fileToUpload, File dropboxFile, String dropboxPath, int dropboxBytes)
	{
	    this.fileToUpload = fileToUpload;
	    this.dropboxFile = dropboxFile;
	    this.dropboxPath = dropboxPath;
	    this.dropboxBytes = dropboxBytes;
	}

	public boolean upload() {
		try {
			//Read dropbox authorisation
			DbxAuthInfo dbxAuthInfo = DbxAuthInfo.Reader.readFromFile(dropboxFile.getAbsolutePath());
			DbxRequestConfig dbxRequestConfig = new DbxRequestConfig("BackupLikeMe");

			DbxClientV2 dbxClient = new DbxClientV2(dbxRequestConfig, dbxAuthInfo.getAccessToken(), dbxAuthInfo.getHost());

			in = new FileInputStream(fileToUpload);

			long oldBytes = 0;
			String uploadId = null;
			long totalSize = fileToUpload.length();

			//If the dropbox amount of bytes is larger than the total file size, set it to half the total file size.
			if (totalSize < dropboxBytes){
				// This overwrites the field, so later calls keep the smaller chunk. A 10-byte file
				// with 64-byte chunks sends 5 bytes per request.
				dropboxBytes = (int) (totalSize / 2);
			}

			//Start session
			uploadId = dbxClient.files().uploadSessionStart().uploadAndFinish(in, dropboxBytes).getSessionId();
			oldBytes += dropboxBytes;
			// Each cursor offset must equal the bytes sent so far. The loop's strict < leaves the
			// last part for the finish call: 10 bytes in chunks of 4 go 4, 4, then 2.
			UploadSessionCursor cursor = new UploadSessionCursor(uploadId, oldBytes);

			//Append
			while(oldBytes+dropboxBytes <  totalSize){
				dbxClient.files().uploadSessionAppendV2(cursor).uploadAndFinish(in, dropboxBytes);
				oldBytes += dropboxBytes;
				cursor = new UploadSessionCursor(uploadId, oldBytes);
			}

			//ensure failsafe for appending too much
			long sizeLeft = Math.max(totalSize-oldBytes,0);

			//Finish session
			CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath).withMode(WriteMode.ADD).withClientModified(new Date(fileToUpload.lastModified())).build();

			// The finish request sends the remaining bytes and commits them with the local
			// modification time.
			dbxClient.files().uploadSessionFinish(cursor, commitInfo).uploadAndFinish(in, sizeLeft);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			// The stream stays open across the session calls and is closed here on every path.
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}

	}


}
