package nl.nordetix.backuplikeme.uploaders;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPUploader {
	private File fileToUpload;
	private String folder;
	private int ftpBytes;
	private FTPSettings settings;

	public FTPUploader(File file, String dir, int bytes, FTPSettings ftpsettings) {
		fileToUpload = file;
		folder = dir;
		ftpBytes = bytes;
		settings = ftpsettings;
	}

	/**
	 * Returns true only when the server confirms the stored file, so a failed upload keeps the zip.
	 */
	public boolean upload() {
		FTPClient client = new FTPClient();
		try (FileInputStream inputStream = new FileInputStream(fileToUpload)) {
			client.connect(settings.getHost(), settings.getPort());
			client.login(settings.getUser(), settings.getPass());

			// The client opens the data connection, which works behind NAT.
			client.enterLocalPassiveMode();
			// Binary mode sends bytes unchanged; ASCII mode could alter line endings.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			client.makeDirectory(folder);

			int bytes = 0;

			// Null when the login failed or the server refused the store; write then throws.
			OutputStream outputStream = client.storeFileStream(folder + "/"
					+ fileToUpload.getName());

			byte[] bytesArray = new byte[ftpBytes];
			while ((bytes = inputStream.read(bytesArray)) > 0) {
				outputStream.write(bytesArray, 0, bytes);
			}

			outputStream.close();

			// Runs only after the data stream is closed, to read the server's final reply for the
			// transfer.
			return client.completePendingCommand();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (client.isConnected())
					client.disconnect();
			} catch (IOException e) {
			}
		}
	}

}
