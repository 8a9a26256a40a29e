/*
 * Holds an FTP host, port, user and password, each set once by the constructor and returned
 * unchanged; none is checked, so a null host or a port out of range passes through.
 */
package nl.nordetix.backuplikeme.uploaders;

/**
 * Where and as whom FTPUploader logs in.
 */
public class FTPSettings {

	private final String host;
	private final int port;
	private final String user;
	private final String pass;

	public FTPSettings(String host, int port, String user, String pass) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPass() {
		return pass;
	}

}
