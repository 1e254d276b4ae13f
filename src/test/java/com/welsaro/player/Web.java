package com.welsaro.player;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The tests' HTTP server on 127.0.0.1: serves the bytes put under a path, a live HLS channel at
 * any path ending "live.m3u8" (its segments are SEGMENT), a TS stream that runs for 60 s at any
 * path ending "stream.ts", and 404 for anything else. It ignores Range headers, and cuts a file at a
 * path ending "cut.mp4" off halfway unless a Range is asked. It logs each request.
 */
class Web implements AutoCloseable {
  /** One MPEG-TS segment of 10 s: a PAT, a PMT with one ID3 stream, PCRs of 0 and 10 s around null packets. */
  static final byte[] SEGMENT = segment();
  final Map<String, byte[]> files = new ConcurrentHashMap<>();
  final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  Web() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", this::handle);
    server.start();
  }

  String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

  private void handle(HttpExchange x) throws java.io.IOException {
    requests.add(x.getRequestURI().toString());
    String p = x.getRequestURI().getPath();
    byte[] b = files.get(p);
    if (p.endsWith("live.m3u8")) {
      long n = System.currentTimeMillis() / 2000;
      StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + n + "\n");
      for (long i = n; i < n + 4; i++) s.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
      b = s.toString().getBytes();
    } else if (b == null && p.matches(".*/seg\\d+\\.ts")) b = SEGMENT;
    boolean stream = b == null && p.endsWith("stream.ts");
    if (b == null && !stream) { x.sendResponseHeaders(404, -1); x.close(); return; }
    x.getResponseHeaders().set("Content-Type", !stream && new String(b).startsWith("#EXTM3U") ? "application/vnd.apple.mpegurl" : "video/mp2t");
    x.sendResponseHeaders(200, stream ? 0 : b.length);
    if (p.endsWith("cut.mp4") && !x.getRequestHeaders().containsKey("Range")) {
      x.getResponseBody().write(b, 0, b.length / 2);
      x.getResponseBody().flush();
      throw new java.io.IOException("cut");                       // the server closes the connection
    }
    try (OutputStream o = x.getResponseBody()) {
      if (b != null) o.write(b);
      else for (int i = 0; i < 600; i++) { o.write(SEGMENT); o.flush(); Thread.sleep(100); }
    } catch (Exception ignored) {}
  }

  private static byte[] segment() {
    byte[] ts = new byte[188 * 8];
    Arrays.fill(ts, (byte) 0xFF);
    String none = "471fff10", pmt = "475000100002b0120001c10000e100f00015e100f000e6ba06c9";
    String[] packets = {"474000100000b00d0001c100000001f0002ab104b2", pmt, "47010020b710000000007e00", none, none, none, none, "47010020b7100006ddd07e00"};
    for (int k = 0; k < 8; k++) {
      for (int i = 0; i < packets[k].length() / 2; i++) ts[188 * k + i] = (byte) Integer.parseInt(packets[k].substring(2 * i, 2 * i + 2), 16);
    }
    return ts;
  }

  @Override public void close() { server.stop(0); }
}
