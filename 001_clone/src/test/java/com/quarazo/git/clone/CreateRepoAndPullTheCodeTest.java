/*
 * Tests drive CreateRepoAndPullTheCode against a local bare repository that each @Before builds
 * afresh: a seed clone commits a.txt, pushes master, then pushes a dev branch that adds dev.txt.
 * The class under test clones from or pulls that remote's file URI into temporary folders. The
 * seed clone is the shared state, and calling commit and then seed.push is how a test changes the
 * remote after a clone. Each failure case also expects getLogs to hold something.
 */
package com.quarazo.git.clone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.eclipse.jgit.api.Git;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateRepoAndPullTheCodeTest {

  /**
   * TemporaryFolder gives each test a new root and deletes it afterwards, so the remote, seed and
   * work folders never carry over between tests.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new test object for each test, so every test starts with its own instance.
   */
  private final CreateRepoAndPullTheCode code = new CreateRepoAndPullTheCode();
  private String url;
  private Git seed;

  /** A bare remote whose master holds a.txt, and whose branch dev also holds dev.txt. */
  @Before
  public void makeRemote() throws Exception {
    File remote = tmp.newFolder("remote.git");
    Git.init().setBare(true).setDirectory(remote).call().close();
    // The file: URI of the bare folder serves as the clone URL for both the seed and the class
    // under test.
    url = remote.toURI().toString();
    // Cloning the still-empty bare repository leaves the seed on master, so the first push creates
    // master on the remote.
    seed = Git.cloneRepository().setURI(url).setDirectory(tmp.newFolder("seed")).call();
    commit("a.txt", "one");
    seed.push().call();
    // dev branches from master, so it holds a.txt as well as dev.txt.
    seed.checkout().setCreateBranch(true).setName("dev").call();
    commit("dev.txt", "dev");
    seed.push().call();
    // Switching back to master makes later commit calls in tests land on master.
    seed.checkout().setName("master").call();
  }

  /**
   * Writes, stages and commits one file in the seed work tree, using the file name as the message;
   * it does not push.
   */
  private void commit(String name, String content) throws Exception {
    write(new File(seed.getRepository().getWorkTree(), name), content);
    seed.add().addFilepattern(name).call();
    seed.commit().setMessage(name).call();
  }

  private static void write(File file, String content) throws Exception {
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void isRepoTellsCloneFromPlainFolder() throws Exception {
    File work = new File(tmp.getRoot(), "work");
    // The work folder does not exist beforehand; the clone is expected to create it.
    assertTrue(code.cloneRepo(url, work.getPath(), "user", "pwd", "master"));
    assertTrue(code.isRepo(work.getPath()));

    assertFalse(code.isRepo(tmp.newFolder("plain").getPath()));
    assertFalse(code.getLogs().isEmpty());
  }

  @Test
  public void cloneRepoTakesTheBranchOrFails() throws Exception {
    File work = new File(tmp.getRoot(), "work");
    // dev.txt exists only on dev, so reading its content proves that branch was checked out.
    assertTrue(code.cloneRepo(url, work.getPath(), "user", "pwd", "dev"));
    assertEquals("dev", read(new File(work, "dev.txt")));

    // An empty folder that is not a repository, used as a remote whose clone must fail.
    String empty = tmp.newFolder("empty").toURI().toString();
    assertFalse(code.cloneRepo(empty, tmp.getRoot() + "/other", "user", "pwd", "master"));
    assertFalse(code.getLogs().isEmpty());
  }

  @Test
  public void pullRepoBacksUpAndTakesRemoteChanges() throws Exception {
    // k.txt reaches the work folder through the clone and is not touched again, so the pull must
    // keep it.
    commit("k.txt", "kept");
    seed.push().call();
    File work = new File(tmp.getRoot(), "work");
    assertTrue(code.cloneRepo(url, work.getPath(), "user", "pwd", "master"));
    // These commits come after the clone, so only the pull can bring the new a.txt content and
    // b.txt.
    commit("a.txt", "two");
    commit("b.txt", "new");
    seed.push().call();

    assertTrue(code.pullRepo(work.getPath(), "master", "user", "pwd"));
    assertEquals("two", read(new File(work, "a.txt")));
    assertEquals("new", read(new File(work, "b.txt")));
    assertEquals("kept", read(new File(work, "k.txt")));
    // Exactly one backup zip, named Backup_...zip, is expected inside the work folder.
    File[] backups = work.listFiles((dir, name) -> name.startsWith("Backup_") && name.endsWith(".zip"));
    assertEquals(1, backups.length);
    List<String> entries = new ArrayList<>();
    try (ZipFile zip = new ZipFile(backups[0])) {
      Collections.list(zip.entries()).forEach(entry -> entries.add(entry.getName()));
    }
    // The backup holds the state before the pull: a.txt and the .git metadata, stored with forward
    // slashes, but not b.txt, which only arrived with the pull.
    assertTrue(entries.contains("a.txt"));
    assertTrue(entries.contains(".git/HEAD"));
    assertFalse(entries.contains("b.txt"));
  }

  @Test
  public void pullRepoFailsOutsideARepository() throws Exception {
    File plain = tmp.newFolder("plain");
    write(new File(plain, "x.txt"), "x");
    assertFalse(code.pullRepo(plain.getPath(), "master", "user", "pwd"));
    assertFalse(code.getLogs().isEmpty());
  }
}
