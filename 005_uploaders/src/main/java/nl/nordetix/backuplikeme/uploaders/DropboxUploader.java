/*
 * Sends one local file to a Dropbox path through a chunked upload session, using credentials read
 * from a separate auth file. The constructor only stores its inputs. upload() starts the session
 * with the first chunk, appends full chunks while more than one chunk is left, then sends the rest
 * and commits. The input stream is kept in a field so the finally block can close it.
 */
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

public class DropboxUploader {

    private File fileToUpload;
    private File dropboxFile;
    private FileInputStream in;
    private String dropboxPath;
    /**
     * Chunk size in bytes. Each session call reads at most this many bytes from the stream.
     */
    private int dropboxBytes;

    public DropboxUploader(File fileToUpload, File dropboxFile,
                           String dropboxPath, int dropboxBytes) {

        this.fileToUpload = fileToUpload;
        this.dropboxFile = dropboxFile;
        this.dropboxPath = dropboxPath;
        this.dropboxBytes = dropboxBytes;
    }

    /**
     * Returns false when any step fails, so the caller keeps the zip.
     */
    public boolean upload() {

        try{
            // Both the access token and the host come from this auth file.
            DbxAuthInfo authInfo = DbxAuthInfo.Reader.readFromFile(dropboxFile.getAbsolutePath());
            DbxRequestConfig requestConfig =
                    new DbxRequestConfig("BackupLikeMe");

            DbxClientV2 dbxClient = new DbxClientV2(requestConfig,  authInfo.getAccessToken(), authInfo.getHost());

            in = new FileInputStream(fileToUpload);

            long oldBytes = 0;
            String uploadId = null;
            long totalSize = fileToUpload.length();
            // Upload the file in chunks of dropboxBytes through an upload session
            uploadId = dbxClient.files().uploadSessionStart().uploadAndFinish(
                    in, dropboxBytes).getSessionId();

            // A file smaller than one chunk is sent whole by the start call.
            oldBytes += Math.min(dropboxBytes, totalSize);

            // The cursor holds the session id and how many bytes have been sent so far. It is
            // rebuilt after each append.
            UploadSessionCursor cursor = new UploadSessionCursor(uploadId, oldBytes);

            // Strict less-than sends the last chunk, full or partial, through finish. With total
            // 25 and chunk 10, start sends 10, one append brings the count to 20, and finish sends
            // 5. With total 20, finish sends the second 10.
            while ((oldBytes + dropboxBytes) < totalSize) {
                dbxClient.files().uploadSessionAppendV2(cursor).uploadAndFinish(
                        in, dropboxBytes);
                oldBytes += dropboxBytes;
                cursor = new UploadSessionCursor(uploadId, oldBytes);
            }

            long remaining = totalSize - oldBytes;

            // ADD mode does not overwrite an existing file at dropboxPath.
            CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath)
                    .withMode(WriteMode.ADD)
                    .withClientModified(new Date(fileToUpload.lastModified()))
                    .build();

            dbxClient.files().uploadSessionFinish(
                    cursor, commitInfo).uploadAndFinish(
                    in, remaining);
            return true;

        }catch(Exception e) {
            // Errors are printed, not rethrown, and upload() returns false.
            e.printStackTrace();
            return false;
        }finally {
            // in is still null if reading the auth file or building the client failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
