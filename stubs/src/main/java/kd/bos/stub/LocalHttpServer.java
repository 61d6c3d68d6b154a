/*
 * Stand-in helper: the one local HTTP server (the JDK's com.sun.net.httpserver) that the stand-ins
 * of remote servers answer on. It listens on 127.0.0.1, at the port of the setting stub.http.port
 * (default: any free port); each stand-in adds its own paths.
 */
package kd.bos.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LocalHttpServer {
  private static HttpServer server;

  /** Starts the server once; returns its base url, such as http://127.0.0.1:8081. */
  public static synchronized String start() {
    if (server == null) {
      try {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.http.port", 0)), 0);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      server.setExecutor(Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "local-http");
        t.setDaemon(true);
        return t;
      }));
      server.start();
    }
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Answers the requests under path with handler, once; returns the server's base url. */
  public static synchronized String handle(String path, HttpHandler handler) {
    String url = start();
    try {
      server.createContext(path, handler);
    } catch (IllegalArgumentException alreadyThere) {
      // the path was added before
    }
    return url;
  }
}
