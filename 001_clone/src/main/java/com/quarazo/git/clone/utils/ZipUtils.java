package com.quarazo.git.clone.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Collects the files of a folder and writes them into a zip under their relative paths. */
public class ZipUtils {

  /**
   * Paths accumulate across calls and are never cleared, so the same path added twice makes zipIt
   * fail with a duplicate-entry ZipException.
   */
  private final List<String> fileList = new ArrayList<>();

  /** Add every file under node, recursively, as a path relative to sourceFolder. */
  public void generateFileList(File node, String sourceFolder) {
    if (node.isFile()) {
      // For sourceFolder /w and node /w/.git/HEAD this adds ".git/HEAD".
      fileList.add(Paths.get(sourceFolder).relativize(node.toPath()).toString());
    }
    // listFiles returns null for a plain file or an unreadable folder, which ends the recursion
    // there.
    File[] children = node.listFiles();
    if (children != null) {
      for (File child : children) {
        generateFileList(child, sourceFolder);
      }
    }
  }

  /** Write the collected files of sourceFolder into zipFile. */
  public void zipIt(String zipFile, String sourceFolder) throws IOException {
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
      for (String file : fileList) {
        // Zip entry names always use '/', so "sub\b.txt" collected on Windows is stored as
        // "sub/b.txt".
        zos.putNextEntry(new ZipEntry(file.replace(File.separatorChar, '/')));
        Files.copy(Paths.get(sourceFolder, file), zos);
        zos.closeEntry();
      }
    }
  }
}
