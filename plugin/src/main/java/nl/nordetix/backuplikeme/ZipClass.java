/*
 * Builds a zip archive of a folder tree. zipit first collects files through listAll, which walks
 * directories recursively and drops any path matching an ignore prefix. It then copies each file
 * into its own entry. It returns the archive file, or null if the archive could not be created or
 * closed.
 */
package nl.nordetix.backuplikeme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipClass {
    private List<File> fileList = new ArrayList<File>();
    private File outputFile;
    private File sourceFolder;
    private List<String> ignoreFiles = new ArrayList<String>();

    public ZipClass(File outputFile, File sourceFolder, List<String> ignoreFiles) {
        this.outputFile = outputFile;
        this.sourceFolder = sourceFolder;
        this.ignoreFiles = ignoreFiles;
    }

    public File zipit() {
        try {
            // mkdir creates only the parent itself, such as "backups", and not any folders above
            // it.
            outputFile.getParentFile().mkdir();

            listAll(sourceFolder);

            byte[] buffer = new byte[1024];
            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
            ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

            for (File file : fileList) {
                // A file that cannot be opened is reported and left out, so it leaves no empty
                // entry behind.
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    // Drops the "./" that the "." source folder puts in front of every path, so
                    // "./world/level.dat" becomes "world/level.dat".
                    ZipEntry zipEntry = new ZipEntry(file.getPath().substring(2));
                    zipOutputStream.putNextEntry(zipEntry);

                    int len;
                    while ((len = fileInputStream.read(buffer)) > 0) {
                        zipOutputStream.write(buffer, 0, len);
                    }

                    zipOutputStream.closeEntry();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            // Closing writes the zip's central directory; an archive that is not closed cannot be
            // read.
            zipOutputStream.close();
            return outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void listAll(File directory) {
        // Turns "./plugins" into "plugins", with '/' between names, so it can match the ignore
        // prefixes.
        String path = directory.getPath();
        if (path.startsWith("."))
            path = path.substring(1);
        if (path.startsWith(File.separator))
            path = path.substring(File.separator.length());
        path = path.replace(File.separatorChar, '/');

        for (String s : ignoreFiles) {
            try {
                // This is a plain prefix test: "plugins/Dynmap" skips
                // "plugins/Dynmap/tiles/a.png". The "backups" entry keeps the archive being
                // written out of itself.
                if (path.startsWith(s))
                    return;
            } catch (Exception e) {
                continue;
            }
        }

        // Files are collected and directories are walked, so empty directories get no entry.
        if (!directory.isDirectory())
            fileList.add(directory);
        if (directory.isDirectory()) {
            try {
                // listFiles returns null for an unreadable directory, and the exception this
                // causes is ignored, so that directory is skipped.
                for (File file : directory.listFiles()) {
                    listAll(file);
                }
            } catch (Exception e) {
            }
        }
    }
}
