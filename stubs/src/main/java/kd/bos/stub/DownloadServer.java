/*
 * Stand-in for the file server that a hot deploy downloads its jar zips from, on
 * kd.bos.stub.LocalHttpServer: GET /download/<name> answers with the file of that name in the
 * folder given to start, or 404.
 */
package kd.bos.stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;

public class DownloadServer {
  private static final String PATH = "/download/";
  private static volatile File folder;

  /** Serves the files of the folder; returns the url that a file name is appended to. */
  public static String start(String dir) {
    folder = new File(dir).getAbsoluteFile();
    return LocalHttpServer.handle(PATH, DownloadServer::download) + PATH;
  }

  private static void download(HttpExchange ex) throws IOException {
    File file = new File(folder, ex.getRequestURI().getPath().substring(PATH.length()));
    boolean found = file.isFile() && file.getCanonicalFile().getParentFile().equals(folder.getCanonicalFile());
    byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
    ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
