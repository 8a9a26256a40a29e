/*
 * Uploads one local file to Dropbox in chunks, using credentials read from an auth file. upload()
 * opens a chunked session with the first buffer, appends each later buffer at its running offset,
 * then commits the file under the given path.
 */
package nl.nordetix.backuplikeme.uploaders;

import com.dropbox.core.DbxAuthInfo;
import com.dropbox.core.DbxClient;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxWriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

public class DropboxUploader {
	private File fileToUpload, dropboxFile;
	/**
	 * Kept as a field so the finally block can close it on every exit path.
	 */
	private FileInputStream in;
	private String dropboxPath;
	private int dropboxBytes;

	public DropboxUploader(File file, File dropbox, String path, int bytes) {
		fileToUpload = file;
		dropboxFile = dropbox;
		dropboxPath = path;
		dropboxBytes = bytes;
	}

	/**
	 * Returns false when any step fails, so the caller keeps the zip.
	 */
	public boolean upload() {
		try {
			DbxAuthInfo authInfo = DbxAuthInfo.Reader
					.readFromFile(dropboxFile.getAbsolutePath());

			String userLocale = Locale.getDefault().toString();

			DbxRequestConfig requestConfig = new DbxRequestConfig(
					"examples-upload-file", userLocale);

			DbxClient dbxClient = new DbxClient(requestConfig,
					authInfo.accessToken, authInfo.host);

			in = new FileInputStream(fileToUpload);

			// The buffer size sets the chunk size: with 4096 bytes, a 10000-byte file goes up as
			// 4096, 4096 and 1808 bytes at offsets 0, 4096 and 8192.
			byte[] buffer = new byte[dropboxBytes];
			int len;
			long oldBytes = 0;
			boolean isFirstPiece = true;
			String uploadId = null;

			while ((len = in.read(buffer)) > 0) {
				if (isFirstPiece) {
					uploadId = dbxClient.chunkedUploadFirst(buffer, 0, len);
					isFirstPiece = false;
				} else {
					dbxClient.chunkedUploadAppend(uploadId, oldBytes, buffer, 0, len);
				}
				// The running total is the offset passed to the next append.
				oldBytes = oldBytes + len;
			}

			// Force mode overwrites any file already at that path.
			dbxClient.chunkedUploadFinish("/" + dropboxPath,
					DbxWriteMode.force(), uploadId);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}
}
