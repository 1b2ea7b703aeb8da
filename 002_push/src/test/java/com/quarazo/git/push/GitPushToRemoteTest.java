/*
 * Tests drive GitPushToRemote.gitPush, which takes an options map and a server folder and returns
 * a log text. setUp builds a bare remote with one seed commit and fills options for a token-based,
 * detailed Fresh Load, and each test overrides a few keys. Results are checked by cloning the
 * remote afresh and looking inside the repofolder subfolder, and by searching the returned log or
 * a log4j appender for phrases. The last-run properties file carries state between calls within a
 * test and decides which files an Incremental Load counts.
 */
package com.quarazo.git.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.junit.ssh.SshTestGitServer;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.util.FS;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitPushToRemoteTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Kept so the SSH test can serve the same repository over SSH.
     */
    private Repository remote;
    private String url;
    private File server;
    /**
     * Source folder whose files the push sends; tests add files to it before calling gitPush.
     */
    private File files;
    /**
     * Keys and values here are the strings the class under test reads, such as "Token Based" or
     * "Fresh Load".
     */
    private HashMap<String, String> options = new HashMap<String, String>();

    /** A bare remote with one commit on master, and options for a detailed Fresh Load with a token. */
    @Before
    public void setUp() throws Exception {
        File remoteDir = tmp.newFolder("remote.git");
        remote = Git.init().setBare(true).setDirectory(remoteDir).call().getRepository();
        url = remoteDir.toURI().toString();
        try (Git seed = Git.cloneRepository().setURI(url).setDirectory(tmp.newFolder("seed")).call()) {
            write(new File(seed.getRepository().getWorkTree(), "README"), "seed");
            seed.add().addFilepattern("README").call();
            seed.commit().setMessage("seed").call();
            seed.push().call();
        }
        server = tmp.newFolder("server");
        files = tmp.newFolder("files");
        // The SSH test switches this to "SSH Key" and adds keypath and keypwd.
        options.put("authType", "Token Based");
        options.put("Token", "token-7f3a");
        options.put("gitUrl", url);
        options.put("branch", "master");
        // Subfolder inside the remote repository that receives the files; remoteFolder looks in
        // "cat".
        options.put("repofolder", "cat");
        options.put("filesPath", files.getPath());
        // The last-run properties file does not exist yet, so the first gitPush in a test has no
        // last run.
        options.put("lastruntime", new File(tmp.getRoot(), "lastrun.properties").getPath());
        options.put("comment", "files from the catalog");
        options.put("loadtype", "Fresh Load");
        options.put("logtype", "Detailed Log");
        // With delfol true, the Fresh Load test expects no cat folder to remain under the server
        // folder.
        options.put("delfol", "true");
        options.put("catName", "Catalog");
        options.put("version", "1.0");
    }

    private static void write(File file, String content) throws Exception {
        // Creating parent folders lets tests write nested paths such as sub/b.txt.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** A fresh clone of the remote's master, to see what the push left there. */
    private File remoteFolder() throws Exception {
        File dir = tmp.newFolder();
        Git.cloneRepository().setURI(url).setDirectory(dir).call().close();
        return new File(dir, "cat");
    }

    @Test
    public void freshLoadWithTokenPushesEveryFile() throws Exception {
        write(new File(files, "a.txt"), "a");
        write(new File(files, "sub/b.txt"), "b");
        StringWriter logged = new StringWriter();
        // Captures the class's log4j output so the test can see the options being logged without
        // the token value.
        Logger.getLogger(GitPushToRemote.class).addAppender(new WriterAppender(new SimpleLayout(), logged));

        String log = new GitPushToRemote().gitPush(options, server.getPath());

        File pushed = remoteFolder();
        assertTrue(new File(pushed, "a.txt").isFile());
        assertTrue(new File(pushed, "sub/b.txt").isFile());
        assertTrue(log, log.contains("a.txt Has been Pushed successfully"));
        assertTrue(log, log.contains("b.txt Has been Pushed successfully"));
        // A successful push is expected to record a last-run time that can be read back.
        assertNotNull(new GitPushToRemote().getLastRunTimeFromPropertiesFile(options.get("lastruntime")));
        assertFalse(new File(server, "cat").exists());
        assertTrue(logged.toString().contains("repofolder=cat"));
        assertFalse(logged.toString().contains("token-7f3a"));
    }

    @Test
    public void incrementalLoadPushesOnlyFilesChangedSinceLastRun() throws Exception {
        // Overview Log still reports a total count, which the assertions rely on.
        options.put("loadtype", "Incremental Load");
        options.put("logtype", "Overview Log");
        write(new File(files, "new1.txt"), "new");
        String log = new GitPushToRemote().gitPush(options, server.getPath());
        // With no last-run file yet, the single file present is counted.
        assertTrue("no last run yet: every file counts\n" + log, log.contains("Total pushed files count :1"));

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsed with the same pattern that writeLastRunTimePropertiesFile receives, so the
        // millisecond value matches the stored time.
        long lastRun = format.parse("2026-01-01 12:00:00").getTime();
        new GitPushToRemote().writeLastRunTimePropertiesFile(options.get("lastruntime"), "2026-01-01 12:00:00");
        write(new File(files, "old.txt"), "old");
        // 3600000 ms is one hour: old.txt is stamped an hour before the last run, new2.txt an hour
        // after, so only old.txt should be left out.
        new File(files, "old.txt").setLastModified(lastRun - 3600000);
        write(new File(files, "new2.txt"), "new");
        new File(files, "new2.txt").setLastModified(lastRun + 3600000);

        log = new GitPushToRemote().gitPush(options, server.getPath());

        File pushed = remoteFolder();
        assertTrue(new File(pushed, "new1.txt").isFile());
        assertTrue(new File(pushed, "new2.txt").isFile());
        assertFalse(new File(pushed, "old.txt").exists());
        assertTrue(log, log.contains("Total pushed files count :2"));
    }

    @Test
    public void sshKeyPushesToAKnownSshServer() throws Exception {
        File key = new File(tmp.getRoot(), "id_rsa");
        // The private key is written encrypted with a passphrase, which the test passes back as
        // keypwd.
        KeyPair userKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        userKey.writePrivateKey(key.getPath(), "secret".getBytes());
        userKey.writePublicKey(key.getPath() + ".pub", "git");
        // A separate host key for the server; its public blob later goes into known_hosts.
        KeyPair hostKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream hostPrivateKey = new ByteArrayOutputStream();
        hostKey.writePrivateKey(hostPrivateKey);
        // The test server serves the bare remote to user git, accepting the public key written
        // next to the private key.
        SshTestGitServer ssh = new SshTestGitServer("git", new File(key.getPath() + ".pub").toPath(), remote,
                hostPrivateKey.toByteArray()) {
            {
                // Instance initializer setting the server's host to localhost, matching the host
                // in gitUrl and in the known_hosts entry.
                server.setHost("localhost");
            }
        };
        // start returns the port the server listens on, which goes into the URL and known_hosts.
        int port = ssh.start();
        File home = FS.DETECTED.userHome();
        // Pointing JGit's user home at an empty temp folder means SSH finds no known_hosts at
        // first; the original home is restored in finally.
        FS.DETECTED.setUserHome(tmp.newFolder("home"));
        try {
            write(new File(files, "a.txt"), "a");
            options.put("authType", "SSH Key");
            options.put("keypath", key.getPath());
            options.put("keypwd", "secret");
            options.put("gitUrl", "ssh://git@localhost:" + port + "/remote.git");

            new GitPushToRemote().gitPush(options, server.getPath());
            // Without a known_hosts entry the host is unknown, so this first push must not reach
            // the remote.
            assertFalse("host not in known_hosts", new File(remoteFolder(), "a.txt").exists());

            // Non-default ports are written as [host]:port, followed by the key type and the
            // Base64 public key blob.
            write(new File(tmp.getRoot(), "home/.ssh/known_hosts"), "[localhost]:" + port + " ssh-rsa "
                    + Base64.getEncoder().encodeToString(hostKey.getPublicKeyBlob()) + "\n");
            new GitPushToRemote().gitPush(options, server.getPath());
        } finally {
            FS.DETECTED.setUserHome(home);
            ssh.stop();
        }
        assertTrue(new File(remoteFolder(), "a.txt").isFile());
    }

    @Test
    public void errorsAreReportedInTheLog() throws Exception {
        // The files folder is still empty here, which the log must report.
        String log = new GitPushToRemote().gitPush(options, server.getPath());
        assertTrue(log, log.contains("No files present in the given directory"));

        write(new File(files, "a.txt"), "a");
        // A folder that is not a repository as the remote makes the push fail after files are
        // found.
        options.put("gitUrl", tmp.newFolder("empty").toURI().toString());
        // Setting a known last-run time first lets the test check that a failed push leaves it
        // unchanged.
        new GitPushToRemote().writeLastRunTimePropertiesFile(options.get("lastruntime"), "2026-01-01 12:00:00");
        log = new GitPushToRemote().gitPush(options, server.getPath());
        // The failure is expected in the log's footer, together with "No files updated".
        assertTrue(log, log.contains("::Footer::Exception:"));
        assertTrue(log, log.contains("No files updated"));
        assertEquals("2026-01-01 12:00:00", new GitPushToRemote().getLastRunTimeFromPropertiesFile(options.get("lastruntime")));
    }
}
