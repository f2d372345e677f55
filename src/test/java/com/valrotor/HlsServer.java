/*
 * Runs the JDK HttpServer on a free local port and routes every request through handle by its
 * first path part. Requests to /slow/ wait on one latch until release or close opens it. A cached
 * thread pool gives each request its own thread, so one held request cannot block the others.
 */
package com.valrotor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Serves the test stream (src/test/resources/hls) on 127.0.0.1: /hls/ as it is, /missing/ as
 * 404s, /slow/ holding segments from 3 on and thumbs.vtt until {@link #release()}, /bad/ a
 * malformed playlist, and /thumbs.vtt.
 */
final class HlsServer implements AutoCloseable {
  private final HttpServer server;
  private final CountDownLatch gate = new CountDownLatch(1);

  HlsServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  void release() {
    gate.countDown();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String[] parts = exchange.getRequestURI().getPath().split("/");
    // /hls/seg03.ts splits into "", hls and seg03.ts, so dir is hls; /thumbs.vtt has only two
    // parts, so dir is empty.
    String dir = parts.length > 2 ? parts[1] : "";
    String file = parts[parts.length - 1];
    // seg03.ts gives 3; names that start with seg need two digits right after it.
    int segment = file.startsWith("seg") ? Integer.parseInt(file.substring(3, 5)) : -1;
    if (dir.equals("bad")) {
      send(exchange, 200, "this is not a playlist".getBytes(StandardCharsets.UTF_8));
      return;
    }
    if (dir.equals("missing")) {
      send(exchange, 404, new byte[0]);
      return;
    }
    if (dir.equals("slow") && (segment >= 3 || file.endsWith(".vtt"))) {
      try {
        gate.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // /slow/seg03.ts serves /hls/seg03.ts, while any .vtt or root-level path such as /sprite.png
    // is read from the resource root.
    String resource = dir.isEmpty() || file.endsWith(".vtt") ? "/" + file : "/hls/" + file;
    try (InputStream in = HlsServer.class.getResourceAsStream(resource)) {
      if (in == null) {
        send(exchange, 404, new byte[0]);
      } else {
        send(exchange, 200, in.readAllBytes());
      }
    }
  }

  private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
    // HttpServer takes -1 to mean no body; 0 would mean a chunked one.
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    // Opens the gate before stopping, so held handlers finish instead of waiting forever.
    gate.countDown();
    server.stop(0);
  }
}
