/*
 * Sets the plugin up on enable: it makes sure three library jars exist under libs, extracting any
 * that are missing from the plugin's own jar, and adds each to the class path. Only then are the
 * Config loaded and the Manager built, because the Manager's code uses the Dropbox classes. The
 * Manager serves the BackupLikeMe command and, on disable, waits for uploads to finish.
 */
package nl.nordetix.backuplikeme;

import java.io.File;
import java.util.jar.JarFile;

import org.bukkit.plugin.java.JavaPlugin;

public class BackupLikeMe extends JavaPlugin{
    private Config config;
    private Manager manager;

    @Override
    public void onEnable(){
        loadJars();
        config = new Config(this);
        config.load();
        manager = new Manager(this, config);
        manager.loadEnabled();
        
        super.getCommand("BackupLikeMe").setExecutor(manager);
    }
    
    @Override
    public void onDisable(){
        manager.disable();
    }
    
    /**
     * Paths are relative to the server's working directory. An exception on one jar ends the whole
     * loop, so later jars are neither extracted nor added.
     */
    private void loadJars(){
        try{
            File[] libs = new File[]{
                new File("libs" + File.separator + "dropbox-core-sdk.jar"),
                new File("libs" + File.separator + "jackson-core.jar"),
                new File("libs" + File.separator + "commons-net.jar")
            };
            
            for(File file : libs){
                if(!file.exists()){
                    JarUtils.extractFromJar(file.getName(), file.getAbsolutePath(), new JarFile(this.getFile()));
                }
                JarUtils.addClassPath(file);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
