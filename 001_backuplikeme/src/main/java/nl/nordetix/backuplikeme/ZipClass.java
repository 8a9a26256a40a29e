package nl.nordetix.backuplikeme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips every file under sourceFolder into outputFile and returns null if the archive cannot be
 * written.
 */
public class ZipClass {

	private List<File> fileList = new ArrayList<File>();
    private File outputFile;
    private File sourceFolder;
    private List<File> ignoreFiles = new ArrayList<File>();
    
	public ZipClass(File outputFile, File sourceFolder, List<File> ignoreFiles) {
		this.outputFile = outputFile;
		this.sourceFolder = sourceFolder;
		this.ignoreFiles = ignoreFiles;
	}
 
	public File zipit() {
		
	  try {
		  
		  // mkdir creates only the direct parent, not missing ancestors.
		  outputFile.getParentFile().mkdir();
		  
		  // Listing happens before the output stream creates the zip, so the new archive never
		  // lists itself.
		  listAll(sourceFolder);
		  
		  // Removes every listed file at or under an ignore entry; normalize drops the leading "./"
		  // of the listed paths.
		  for(File file : ignoreFiles)
			  for(Iterator<File> listed = fileList.iterator(); listed.hasNext();)
				  if(listed.next().toPath().normalize().startsWith(file.toPath().normalize()))
					  listed.remove();
		  
		  byte[] buffer = new byte[1024];
		 
		  FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
		  ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);
		  
		  for(File file : fileList){
			  // A file that fails to open is reported and skipped, leaving no empty entry, and the
			  // rest are still added.
			  try(FileInputStream in = new FileInputStream(file)){
				  // strip the leading "./" of paths listed from the current directory
				  ZipEntry ze= new ZipEntry(file.getPath().substring(2));
				  zipOutputStream.putNextEntry(ze);
	    	 
				  int len;
				  while ((len = in.read(buffer)) > 0) {
					  zipOutputStream.write(buffer, 0, len);
				  }
	    	 
				  zipOutputStream.closeEntry();
			  }catch(Exception e){ 
				  e.printStackTrace();
			  }
		  }
		  
		  zipOutputStream.close();
	      
	      return outputFile;
	    }catch (Exception e) {
	       e.printStackTrace();
	       return null;
	    }
	}
 
	public void listAll(File directory){
		// Only non-directories are collected. A directory whose listFiles fails is skipped by the
		// catch.
		if(!directory.isDirectory()) fileList.add(directory);
		
		if(directory.isDirectory()){
			try{
				for(File file: directory.listFiles()){
					listAll(file);
				}
			}catch(Exception e){}
		}
	}
}
