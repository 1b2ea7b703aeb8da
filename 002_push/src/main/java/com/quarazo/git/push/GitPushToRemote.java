/*
 * Pushes the files of a local directory to a branch of a remote Git repository and returns a text
 * log of the run. gitPush drives the run: it fills the auth fields from the options map, writes
 * the header, and calls pushTorepo. pushTorepo clones the branch, copies either the whole
 * directory or only files changed since the last run, commits, and pushes. The last-run timestamp
 * goes in a properties file, which copyDirectory reads on the next incremental run. The auth
 * fields are instance state read by both pushTorepo and the SSH callback, so they must be set
 * before the clone starts.
 */
package com.quarazo.git.push;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Queue;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.apache.catalina.util.ServerInfo;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.SshSessionFactory;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

public class GitPushToRemote {

    private final Logger LOGGER = Logger.getLogger(GitPushToRemote.class);
    /**
     * Only set in SSH mode; the inner SSH callback reads this and sshPassword when a session is
     * created, not when the callback is built.
     */
    private String sshPrivateFilePath = "";
    private String sshPassword = "";
    /**
     * Stays empty in SSH mode, so the credentials provider then gets an empty user name.
     */
    private String token = "";
    /**
     * Null in token mode, so clone and push use JGit's default transport setup.
     */
    private TransportConfigCallback transportConfigCallback = null;

    public String gitPush(HashMap<String, String> catOptions, String serverLocation)
    {
        // The options are copied so the token and key passphrase can be dropped from the info log
        // without changing the caller's map.
        HashMap<String, String> loggedOptions = new HashMap<String, String>(catOptions);
        loggedOptions.remove("Token");
        loggedOptions.remove("keypwd");
        LOGGER.info(loggedOptions + "\n" );
        Calendar starttime = Calendar.getInstance();
        long strt = starttime.getTimeInMillis();
        // Same pattern that copyDirectory parses back from the last-run file, so the value written
        // at the end of a run can be read by the next one.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = dateFormat.format(starttime.getTime());
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("E MMM dd HH:mm:ss z yyyy");
        String now = inputDateFormat.format(starttime.getTime());
        
        HashMap<Integer, ArrayList<String>> fileMap = null ;
        StringBuffer log = new StringBuffer();
        LOGGER.info(formattedDate + "\n" );
        
         
        //AuthenticationType
        String authType = catOptions.get("authType");
        // Any other value, including a missing SSH label, falls to the SSH branch; a null authType
        // throws here.
        if (authType.equals("Token Based")) {
            token = catOptions.get("Token") ;
        } else {
            sshPrivateFilePath = catOptions.get("keypath") ;
            sshPassword = catOptions.get("keypwd") ;
            transportConfigCallback = new SshTransportConfigCallback();
        }
        
        //RepoFolder - Empty directory to clone repo and copy files
        String repoFolderName = catOptions.get("repofolder");
        File localPath = new File(serverLocation + File.separator + repoFolderName)  ; 
        
        generateLogFile(log, formattedDate,catOptions,  now, localPath) ; 
        Path directory  = Paths.get(catOptions.get("filesPath"));
        String lastRunTimePath = catOptions.get("lastruntime");
        
        boolean isDirectoryEmpty = false ; 
        // If listing fails, isDirectoryEmpty stays false, so the push is still tried and
        // pushTorepo records any failure.
        try (Stream<Path> entries = Files.list(directory)) {
            isDirectoryEmpty = entries.count() == 0 ;
        } catch (IOException ex) {
            java.util.logging.Logger.getLogger(GitPushToRemote.class.getName()).log(Level.SEVERE, null, ex);
        }
            
        if (! isDirectoryEmpty) {
            fileMap =  pushTorepo(catOptions, localPath, log, formattedDate, lastRunTimePath);
        }
        
        int filecount = 0 ; 
        ArrayList<String> value = new ArrayList<String>();
        StringBuffer files = new StringBuffer();
        if (fileMap != null && !fileMap.isEmpty()) {
            // pushTorepo's map holds a single entry keyed by the file count, so the first entry is
            // the whole result.
            filecount = fileMap.entrySet().iterator().next().getKey() ;
            value = fileMap.entrySet().iterator().next().getValue() ; 
            value.forEach(file -> files.append("[" + formattedDate + "]::Footer::DIS::" + file).append(" Has been Pushed successfully \n") ) ;  
        }
        
        // pushTorepo returns null only when it fails, so a failed push leaves the old timestamp
        // and the next incremental run picks up the same files again.
        if (isDirectoryEmpty || fileMap != null) {
            writeLastRunTimePropertiesFile(lastRunTimePath, formattedDate);
        }
        
        // Delete the Local directory if the value is true
        String delFol = catOptions.get("delfol");
        // Compared with "true"; any other value keeps the clone on disk, and a null value throws.
        if (delFol.equals("true"))
        {
            deleteDirectory( localPath);
        }
        
        Calendar endtime = Calendar.getInstance();
        String exend = inputDateFormat.format(endtime.getTime());
        long end = endtime.getTimeInMillis();
        // Duration is truncated to whole seconds when logged, e.g. 2500 ms gives 2 secs.
        long exe = (end - strt);
        
        log.append("[" + formattedDate + "]::Footer::DIS::Execution End Time :" + exend + "\n");
        log.append("[" + formattedDate + "]::Footer::DIS::Total Execution Time :" + (exe/1000) + " secs\n");
        
        // Overview logs get only the count; any other logtype gets one line per pushed file.
        if (catOptions.get("logtype").equals("Overview Log"))
        {
            log.append("[" + formattedDate + "]::Footer::Total pushed files count :" + filecount+ "\n");
        }
        else
        {
            log.append(files) ; 
        }
        if (isDirectoryEmpty) {
            log.append("[" + formattedDate + "]::Footer::No files present in the given directory " + catOptions.get("filesPath") ); 
        }
        // Covers both an incremental run with no newer files and a failed push, since value stays
        // an empty list when fileMap is null.
        if (! isDirectoryEmpty  && value.size() == 0) {
            log.append("[" + formattedDate + "]::Footer::No files updated in the given directory " + catOptions.get("filesPath") ); 
        }
        return log.toString();
        
    }
    
    //Pushing files to Given Repo
    public HashMap<Integer, ArrayList<String>> pushTorepo(HashMap<String, String> catOptions, File localPath ,StringBuffer log, String strDate, String lastRunTimePath)
    {
      
        
        String githubUrl = catOptions.get("gitUrl");
        String branchName = catOptions.get("branch");
        String repoFolderName = catOptions.get("repofolder");
        String directoryPath = catOptions.get("filesPath");
        String comment = catOptions.get("comment");
        String loadtype = catOptions.get("loadtype"); 
            //HashMap to store How many and What files are pushed into Repository
        HashMap<Integer, ArrayList<String>> fileMap = new HashMap<Integer, ArrayList<String>>();
        
        
        // Removes a clone left by an earlier run so the clone starts in an empty target directory.
        if (localPath.exists()) {
            deleteDirectory(localPath);
        }
        
        LOGGER.info("Cloning repo to a directory " + localPath + "\n" );
        
        // Clone the remote repository (token or SSH authentication)
        try (Git git = Git.cloneRepository()
                .setURI(githubUrl)
                .setTransportConfigCallback(transportConfigCallback)
                .setCredentialsProvider(new UsernamePasswordCredentialsProvider(token, ""))  
                .setDirectory(localPath)
                .setBranch(branchName)
                .call()) {

            Repository repository = git.getRepository();
            LOGGER.info("create the folder\n" );
            // create the folder
            File theDir = new File(repository.getDirectory().getParent(), repoFolderName);
            if (!theDir.exists()) {
                theDir.mkdirs();
            }
            // Copy all files from one folder to another
            LOGGER.info("copying all files from source folder to destination folder\n" );
            if (loadtype.equals("Fresh Load"))
            {
                // A fresh load copies the full tree, subfolders included; its counts are gathered
                // after the push by processFolder.
                FileUtils.copyDirectory(new File(directoryPath), theDir);
            } 
            else
            {
                // An incremental load fills fileMap here, before the commit, with only the
                // top-level files changed since the last run.
                copyDirectory(new File(directoryPath ), theDir ,lastRunTimePath ,fileMap) ;   
            } 
           
            git.add().addFilepattern(".").call();
            git.commit().setMessage(comment).call();
            
            
            
            
            // Stage all changed files, omitting new files, and commit with one command
            LOGGER.info("Stage all changed files, omitting new files, and commit with one command\n" );
             // Three commits follow in sequence with different messages; the push sends every
             // commit made on the branch in this run.
             git.commit()
                    .setAll(true)
                    .setMessage("Commit changes to all files")
                    .call();

            git.add()
                    .addFilepattern("*")
                    .call();

            RevCommit result = git.commit()
                    .setMessage("initial commit")
                    .call();
            //Sending PushCommand to github repo 
           git.push()
                   .setTransportConfigCallback(transportConfigCallback)
                   .setCredentialsProvider(new UsernamePasswordCredentialsProvider(token, ""))  
                   .call();
           System.out.println("Pushed with commit: " + result + "        " + git);
           LOGGER.info("Pushed with commit: " + result + " " + git + "\n" );
           
           
           if (loadtype.equals("Fresh Load"))
           {
                // Counts every file under the source tree, not only the ones that changed, because
                // a fresh load copies them all.
                processFolder(fileMap, new File(directoryPath));
                
           }
           
           return fileMap; 
            


        } 
        catch (Exception ex) {
            StringWriter exception = new StringWriter();
            ex.printStackTrace(new PrintWriter(exception));
            // Detailed logs get only the exception message; the full stack trace goes to the log4j
            // logger.
            if (!catOptions.get("logtype").equals("Overview Log")) {
                log.append("[" + strDate + "]::Footer::Exception:" + ex.getMessage() + " \n");
            }
            LOGGER.error(exception.toString() + "\n");
            
             
        } 
        return null;
    }
    
     /**
      * Only regular files directly inside filespath are checked; subfolders are skipped and copied
      * files land flat in clonepath under their own names.
      */
     private void copyDirectory(File filespath, File clonepath ,String lastRunTimePath ,HashMap<Integer,ArrayList<String> > map) {
        try {
            ArrayList<String> fileNames = new ArrayList<String>();
            int fileCount = 0;
            String catlastruntime = getLastRunTimeFromPropertiesFile(lastRunTimePath);
            SimpleDateFormat	sdf	=	new	SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar specificTime = Calendar.getInstance();
            // With no recorded run time the cutoff is the epoch, so every file counts as new. The
            // stored time has whole seconds only: a run that started at 10:00:00.700 is stored as
            // 10:00:00, so a file saved at 10:00:00.300 is still later than the cutoff and is
            // copied again.
            specificTime.setTimeInMillis(catlastruntime == null ? 0 : sdf.parse(catlastruntime).getTime());
            File[] files = filespath.listFiles();
            if (files != null) {
                for (File file : files) {
                    long lastModifiedMillis = file.lastModified();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(lastModifiedMillis);
                    // Compare the last modified time with the specific time
                    if (file.isFile() && calendar.after(specificTime)) {
                        System.out.println(file.getName() + " was updated or added after " + specificTime);
                        try {
                            FileUtils.copyFile(file, new File(clonepath + File.separator + file.getName()));
                            fileNames.add(file.getName()) ;
                            fileCount = fileCount + 1; 
                            
                        } catch (IOException ex) {
                            java.util.logging.Logger.getLogger(GitPushToRemote.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    } 
                }
                // Stored once, after the loop, as the single entry gitPush reads; a null listing
                // leaves the map empty.
                map.put(fileCount, fileNames) ; 
            } 

        } catch (ParseException ex) {
            java.util.logging.Logger.getLogger(GitPushToRemote.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
     
    /**
     * Inner, non-static class, so it reads the outer instance's key path and passphrase.
     */
    private class SshTransportConfigCallback implements TransportConfigCallback {

        private final SshSessionFactory sshSessionFactory = new JschConfigSessionFactory() {
            protected void configure(OpenSshConfig.Host hc, Session session) {
                // With strict checking, a host not already in known_hosts is refused and the clone
                // throws.
                session.setConfig("StrictHostKeyChecking", "yes"); // the host must be in ~/.ssh/known_hosts
            }

            @Override
            protected JSch createDefaultJSch(FS fs) throws JSchException {
                JSch jSch = super.createDefaultJSch(fs);

                // The passphrase is passed as raw bytes in the platform default charset along with
                // the key file path.
                jSch.addIdentity(sshPrivateFilePath, sshPassword.getBytes()); //set the private key file and its passphrase

                return jSch;
            }
        };

        public void configure( Transport transport ) {
           // The cast assumes an SSH remote URL; any other transport throws here, and pushTorepo's
           // catch turns that into a null result.
           SshTransport sshTransport = ( SshTransport )transport;
           sshTransport.setSshSessionFactory( sshSessionFactory );
        }
    }
    /**
     * Breadth-first walk with a queue, counting every non-directory entry. Only bare names are
     * kept, so two files with the same name in different folders both appear, and a root that is a
     * file counts itself.
     */
    public void processFolder(HashMap<Integer,ArrayList<String> > map, File root) {
        ArrayList<String> fileNames = new ArrayList<String>();
        int fileCount = 0;
       Queue<File> queue = new LinkedList<>();
       queue.add(root);
       while (!queue.isEmpty()) {
          File currentFile = queue.remove();
          if (currentFile.isDirectory()) {
            for (File f: currentFile.listFiles()) {
                queue.add(f);
             }
          } else {
            fileNames.add(currentFile.getName()) ;
            fileCount = fileCount + 1 ; 
          }
       }
       map.put(fileCount, fileNames) ; 
    }
    
    
    /**
     * Children are deleted first because File.delete fails on a non-empty directory; the result
     * reflects only the top entry, so failures deep in the tree are not reported.
     */
    public static boolean deleteDirectory(File file) {
    File[] children = file.listFiles();
    if (children != null) {
        for (File child : children) {
            deleteDirectory(child);
        }
    }
    return file.delete();
}
    
    public String getLastRunTimeFromPropertiesFile(String lastRunTimePath) {
        InputStream fis = null;
        String lastRunTime = null;
        try {
            // A missing or unreadable file returns null, which copyDirectory treats as the epoch
            // so the next incremental run copies every file.
            fis = new FileInputStream(lastRunTimePath);
            Properties prop = new Properties();
            prop.load(fis);
            lastRunTime = prop.getProperty("CAT_LAST_RUN_TIME");
        } catch (IOException e) {
            // unreadable file: no last run time
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return lastRunTime;
    }
    
    public void writeLastRunTimePropertiesFile(String  lastRunTimePath, String  catruntime) {
        File file = new File(lastRunTimePath);
        FileWriter fw = null;
        StringBuilder sb = new StringBuilder();
        try {
            // The first line starts with "#", so Properties reads it as a comment; the spaces
            // around "=" are trimmed on load, so the key and value read back clean.
            sb.append("#lastRunTime").append(" = ").append("yyyy-MM-dd HH:mm:ss").append("\n");
            sb.append("CAT_LAST_RUN_TIME").append(" = ").append(catruntime).append("\n");
            // append is false, so each run replaces the file rather than adding to it.
            fw = new FileWriter(file, false);
            fw.write(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
                try {
                    if (fw != null) {
                        fw.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }
    
    /**
     * Header lines carry the auth type but not the token or passphrase; the start time uses the
     * long date form passed in as now.
     */
    public static void generateLogFile(StringBuffer log, String strDate, HashMap<String, String> catOptions, String now, File clonedpath  )
    {
        log.append("[" + strDate + "]::Header::Execution Info::" + catOptions.get("catName") + "\n");
        log.append("[" + strDate + "]::Header::Execution Info::DIS Version " + catOptions.get("version") + "\n");
        log.append("[" + strDate + "]::Header::Execution Info::" + ServerInfo.getServerInfo() + "\n");
        log.append("[" + strDate + "]::Header::Input Parameter::AuthenticationType = " + catOptions.get("authType") + "\n");
        log.append("[" + strDate + "]::Header::Input Parameter::Github Repo URL = " + catOptions.get("gitUrl") + "\n");
        log.append("[" + strDate + "]::Header::Input Parameter::Branch = " + catOptions.get("branch") + "\n");
        log.append("[" + strDate + "]::Header::Input Parameter::RepoFolderName = " + catOptions.get("repofolder") + "\n");
        log.append("[" + strDate + "]::Header::Input Parameter::Directory Path = " + catOptions.get("filesPath") + "\n");
        log.append("[" + strDate + "]::Header::Repo cloned path = " + clonedpath.getAbsolutePath() + "\n");
        log.append("[" + strDate + "]::Footer::DIS::Execution Start Time :" +  now + "\n" );
    }
    
}
