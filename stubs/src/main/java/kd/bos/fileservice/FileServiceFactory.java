/*
 * Stand-in for the host's file services: the attachment file service reads the files under the
 * folder of the setting attachment.dir (default the temp folder), by their path there.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileServiceFactory {
  private static final FileService ATTACHMENTS = new FileService();

  public static FileService getAttachmentFileService() {
    return ATTACHMENTS;
  }

  public static class FileService {
    public InputStream getInputStream(String path) {
      File root = new File(System.getProperty("attachment.dir", System.getProperty("java.io.tmpdir")));
      try {
        File file = new File(root, path).getCanonicalFile();
        if (!file.toPath().startsWith(root.getCanonicalFile().toPath())) {
          throw new IOException("path outside the attachment folder: " + path);
        }
        return Files.newInputStream(file.toPath());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }
}
