package com.quarazo.git.clone;

import com.quarazo.git.clone.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand.ResetType;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Wraps JGit clone and pull calls; each failure is logged and its message kept in log for
 * getLogs() instead of being thrown.
 */
public class CreateRepoAndPullTheCode {

  private final Logger LOGGER = Logger.getLogger(CreateRepoAndPullTheCode.class);
  public String log = "";

  /** Verify if directory is repository. */
  public boolean isRepo(String fileDir) {
    LOGGER.info("isRepo() :" + fileDir);
    try (Git git = Git.open(new File(fileDir))) {
      Repository repo = git.getRepository();
      // A repository counts only if some ref resolves to an object, so a freshly initialised repo
      // with no commits returns false.
      for (Ref ref : repo.getAllRefs().values()) {
        if (ref.getObjectId() == null) {
          continue;
        }
        return true;
      }
      return false;
    } catch (Exception e) {
      LOGGER.error(e + " " + e.getMessage());
      // Overwrites any earlier message; log holds only the most recent failure.
      log = e.getMessage();
      return false;
    }
  }

  /** Clone git repository. */
  public boolean cloneRepo(
      String remoteUrl, String localPath, String userName, String password, String branch) {

    LOGGER.info("cloneRepo() : " + remoteUrl + " " + localPath + " " + userName);

    try {
      // clone repository
      UsernamePasswordCredentialsProvider provider =
          new UsernamePasswordCredentialsProvider(userName, password);
      Git.cloneRepository()
          .setBranch(branch)
          .setURI(remoteUrl)
          .setCredentialsProvider(provider)
          .setDirectory(new File(localPath))
          .call()
          .close();

      return true;
    } catch (GitAPIException ex) {
      LOGGER.error(ex + " " + ex.getMessage());
      log = ex.getMessage();
      return false;
    }
  }

  /** Back up the working directory into a zip, clean it and pull the remote branch. */
  public boolean pullRepo(String localPath, String branch, String user, String pwd)
      throws IOException, GitAPIException {

    try {

      ZipUtils zipUtils = new ZipUtils();

      // date format
      String fileName = new SimpleDateFormat("'Backup_'yyyy-MM--dd-HH-mm-ss'.zip'").format(new Date());
      
      // zip old files
      zipUtils.generateFileList(new File(localPath), localPath);
      // The zip is written inside localPath itself, so the file list built just before must not
      // include it yet.
      zipUtils.zipIt(localPath + File.separator + fileName , localPath);
      
      // clean directory
      cleanDirectory(new File(localPath));

      // open repository and pull
      try (Git git = Git.open(new File(localPath))) {
        // The tracked files just deleted come back as they were committed (their edits are in the
        // backup), so the pull sees no local deletions.
        git.reset().setMode(ResetType.HARD).call();

        UsernamePasswordCredentialsProvider provider =
            new UsernamePasswordCredentialsProvider(user, pwd);
        // A merge pull, not a rebase, from the given remote branch into the current branch.
        git.pull().setRebase(false).setRemoteBranchName(branch).setCredentialsProvider(provider).call();
      }
            
      return true;
    } catch (Exception e) {
      LOGGER.error(e + " " + e.getMessage());
      log = e.getMessage();
      return false;
    }
  }

  /** Get the logs from the catching. */
  public String getLogs() {
    return log;
  }
  
  /** Delete the files in the directory, keeping zip backups. */
  public static void cleanDirectory(File dir) {
      // Deletes only direct children; File.delete fails silently on non-empty subdirectories, and
      // the .git directory is never empty, so it survives for Git.open in pullRepo.
      for(File file: dir.listFiles()) 
          if (!file.getName().contains(".zip")) 
              file.delete();
  }
}
