/*
 * Runs as an Android foreground service that records network video streams to files, one worker
 * thread per job. onStartCommand either flags jobs to stop or builds a Job from intent extras,
 * registers it in the static JOBS map and starts run on a new thread. run decides between HLS and
 * a plain stream, opens the destination through open, then drives hlsLoop or rawLoop until over
 * reports the stop flag or the time limit. Access to the JOBS map is guarded by the RecordService
 * class monitor, which status, onStartCommand, tick and onDestroy all take. tick refreshes the
 * notification every few seconds, and once no job is recording or saving it releases the locks and
 * stops the service.
 */
package com.welsaro.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background recorder: each job pulls an HLS/raw stream to a file in the chosen folder (Movies/Boxstreamer,
 * SD card, or a SAF folder). Stops at the maximum time or when told.
 */
public class RecordService extends Service {

  /** Snapshot of the jobs as JSON. */
  static synchronized JSONArray status() {
    // Runs under the class monitor, because status is static synchronized, so the map cannot
    // change while it is walked; the LinkedHashMap yields jobs in insertion order.
    JSONArray a = new JSONArray();
    for (Job j : JOBS.values()) a.put(j.toJson());
    return a;
  }
  /**
   * Channel id, created once in startFg on Android O and later and used by every notification
   * builder.
   */
  static final String CH = "welsaro_rec";
  /**
   * User-Agent header that conn sets on every request, including playlist, key and segment
   * fetches.
   */
  static final String UA = "VLC/3.0.20 LibVLC/3.0.20";
  /**
   * Keyed by job id: a new job whose id already exists replaces the map entry, while the earlier
   * job's thread keeps running on its own Job object.
   */
  static final Map<String, Job> JOBS = new LinkedHashMap<String, Job>();     // id → job
  /**
   * Main-looper handler used only by tick, so removeCallbacksAndMessages there cancels only
   * notification refreshes.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Held from the first started job until tick finds no active job or the service is destroyed.
   */
  private PowerManager.WakeLock wake;
  private WifiManager.WifiLock wifi;

  @Override public IBinder onBind(Intent i) { return null; }

  /**
   * One recording; its fields are written by the worker thread and read by tick and status on
   * other threads, and only stop is volatile.
   */
  static class Job {
    String id, name, url, quality, where, tree;
    String file = "", fileUri = "";           // readable path (or content:// uri)
    /**
     * t0 is the wall-clock start used both for elapsed time and for the dur limit; bytes counts
     * everything written, including an HLS init segment.
     */
    long t0, dur /*ms, 0=∞*/, bytes;
    String state = "recording";               // recording | saving | done | error
    String err = "";
    /**
     * Set by a stop intent or onDestroy and polled through over inside the worker loops.
     */
    volatile boolean stop;
    /**
     * Used only by rawLoop: when false it finishes after one pass instead of reconnecting.
     */
    boolean live = true;
    Thread th;
    /**
     * dur is reported in seconds; a put failure is swallowed, so the object may be partial.
     */
    JSONObject toJson() {
      JSONObject o = new JSONObject();
      try {
        o.put("id", id); o.put("name", name); o.put("quality", quality); o.put("where", where);
        o.put("state", state); o.put("t0", t0); o.put("dur", dur / 1000); o.put("size", bytes);
        o.put("file", file); o.put("uri", fileUri); o.put("err", err);
      } catch (Exception ignored) {}
      return o;
    }
  }

  /**
   * Goes foreground before handling anything, so the notification exists for stop commands as well
   * as new jobs.
   */
  @Override public int onStartCommand(Intent intent, int flags, int id) {
    startFg();
    if (intent != null && "stop".equals(intent.getAction())) {
      // A stop intent without an id stops every job; with an id only the matching job is flagged.
      String one = intent.getStringExtra("id");
      synchronized (RecordService.class) {
        for (Job j : JOBS.values()) if (one == null || one.equals(j.id)) j.stop = true;
      }
      // Reschedules the check so the service notices when no job is active and stops itself.
      tick();
      return START_NOT_STICKY;
    }
    if (intent != null && intent.getStringExtra("url") != null) {
      Job j = new Job();
      // Without an id extra, the current time in milliseconds written in base 36 becomes the id.
      j.id = intent.getStringExtra("id") != null ? intent.getStringExtra("id") : Long.toString(System.currentTimeMillis(), 36);
      j.url = intent.getStringExtra("url");
      j.name = clean(intent.getStringExtra("name"));
      j.quality = intent.getStringExtra("quality") != null ? intent.getStringExtra("quality") : "best";
      j.where = intent.getStringExtra("where") != null ? intent.getStringExtra("where") : "movies";   // 'movies' | 'sd' | 'tree'
      j.tree = intent.getStringExtra("tree");
      // Negative values clamp to 0, meaning no time limit; for example dur=90 becomes 90000 ms.
      j.dur = Math.max(0, intent.getLongExtra("dur", 0)) * 1000L;                                    // seconds → ms
      j.live = intent.getBooleanExtra("live", true);
      j.t0 = System.currentTimeMillis();
      synchronized (RecordService.class) { JOBS.put(j.id, j); }
      // Each job gets its own thread because all network and file work in run blocks.
      j.th = new Thread(() -> run(j), "welsaro-rec-" + j.id);
      j.th.start();
      // Only the first call acquires anything; later calls find the fields set and do nothing.
      locks(true);
    }
    // An intent with neither a stop action nor a url, such as a null intent, still reaches tick,
    // so an idle service stops after the first check.
    tick();
    return START_NOT_STICKY;
  }

  private void startFg() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created only when missing, with low importance so the ongoing notification
    // stays quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null && nm.getNotificationChannel(CH) == null) {
      nm.createNotificationChannel(new NotificationChannel(CH, "Boxstreamer recordings", NotificationManager.IMPORTANCE_LOW));
    }
    Notification n = buildNotification("Boxstreamer", "…");
    // Uses id 42, the same id tick passes to notify, so refreshes replace this notification; Q and
    // later also declare the data-sync service type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(42, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(42, n);
  }

  private Notification buildNotification(String title, String text) {
    Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    // PendingIntents are immutable on M and later; earlier versions get no flags.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    PendingIntent pi = open != null ? PendingIntent.getActivity(this, 1, open, flags) : null;
    // The Stop action carries no id extra, so pressing it stops every job.
    Intent stop = new Intent(this, RecordService.class).setAction("stop");
    PendingIntent pstop = PendingIntent.getService(this, 2, stop, flags);
    Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CH) : new Notification.Builder(this);
    b.setSmallIcon(android.R.drawable.presence_video_online).setContentTitle(title).setContentText(text).setOngoing(true);
    if (pi != null) b.setContentIntent(pi);
    b.addAction(android.R.drawable.ic_media_pause, "Stop", pstop);
    return b.build();
  }

  /** Periodically refresh the notification; stop the service when no active jobs remain. */
  private void tick() {
    // Clears any pending refresh first, so repeated calls leave a single scheduled runnable.
    handler.removeCallbacksAndMessages(null);
    handler.postDelayed(new Runnable() {
      public void run() {
        int active = 0; String txt = "";
        synchronized (RecordService.class) {
          // When several jobs are active, txt ends up describing the last one in map order, and
          // the title shows the count.
          for (Job j : JOBS.values()) if ("recording".equals(j.state) || "saving".equals(j.state)) {
            active++;
            // Elapsed seconds are formatted as h:mm:ss; for example 3725 s gives 1:02:05.
            long s = (System.currentTimeMillis() - j.t0) / 1000;
            txt = j.name + " · " + String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
              + " · " + (j.bytes / (1024 * 1024)) + " MB";
          }
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The first check runs 1.5 s after tick and later ones every 3 s; with nothing recording
        // or saving, the locks are released, the notification is removed and the service stops.
        if (active == 0) { locks(false); stopForeground(true); stopSelf(); return; }
        if (nm != null) nm.notify(42, buildNotification("● REC" + (active > 1 ? " (" + active + ")" : ""), txt));
        handler.postDelayed(this, 3000);
      }
    }, 1500);
  }

  private void locks(boolean on) {
    try {
      if (on) {
        if (wake == null) { PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
          // The 12-hour timeout lets the system drop the wake lock even if locks(false) is never
          // reached.
          wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "boxstreamer:rec"); wake.acquire(12 * 60 * 60 * 1000L); }
        // The Wi-Fi service is fetched from the application context; a null manager simply leaves
        // no Wi-Fi lock.
        if (wifi == null) { WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          if (wm != null) { wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "boxstreamer:rec"); wifi.acquire(); } }
      } else {
        // Fields are nulled so a later locks(true) acquires fresh locks.
        if (wake != null && wake.isHeld()) wake.release(); wake = null;
        if (wifi != null && wifi.isHeld()) wifi.release(); wifi = null;
      }
    } catch (Exception ignored) {}
  }

  /**
   * Null or blank names become the default; runs of forbidden path characters and controls become
   * a space, so "a/b: c" turns into "a b c", and the result is cut to 80 chars.
   */
  static String clean(String s) {
    if (s == null || s.trim().isEmpty()) s = "Boxstreamer";
    s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]+", " ").replaceAll("\\s+", " ").trim();
    return s.length() > 80 ? s.substring(0, 80) : s;
  }

  /** Open a writable OutputStream for the job (Movies/Boxstreamer via MediaStore, SD card, or a SAF folder). */
  private OutputStream open(Job j, String ext, String mime) throws Exception {
    // The timestamp has minute resolution, so two jobs with the same name started in the same
    // minute produce the same file name.
    String date = new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.ROOT).format(new Date());
    String fname = j.name + " " + date + ext;
    ContentResolver cr = getContentResolver();

    // The SAF branch needs both where="tree" and a tree uri; a missing tree falls through to the
    // later branches.
    if ("tree".equals(j.where) && j.tree != null) {
      Uri treeUri = Uri.parse(j.tree);
      // Converts the granted tree uri into the document uri of its root, which createDocument
      // needs as the parent.
      Uri docTree = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
      Uri doc = DocumentsContract.createDocument(cr, docTree, mime, fname);
      if (doc == null) throw new Exception("folder");
      j.fileUri = doc.toString(); j.file = fname;
      return cr.openOutputStream(doc, "w");
    }
    if ("sd".equals(j.where)) {
      File[] dirs = getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
      File dir = null;
      // Walks from the last entry down to index 1, skipping the primary volume at index 0 and null
      // entries for unavailable volumes.
      for (int i = dirs.length - 1; i >= 1; i--) if (dirs[i] != null) { dir = dirs[i]; break; }   // the removable, not emulated/0
      if (dir == null) throw new Exception("sd");
      dir.mkdirs();
      File fd = new File(dir, fname);
      j.file = fd.getAbsolutePath(); j.fileUri = Uri.fromFile(fd).toString();
      return new FileOutputStream(fd);
    }
    // Movies/Boxstreamer (default)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues cv = new ContentValues();
      cv.put(MediaStore.MediaColumns.DISPLAY_NAME, fname);
      cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
      cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Boxstreamer");
      // IS_PENDING=1 hides the item from other apps until done clears it.
      cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
      Uri u = cr.insert(MediaStore.Video.Media.getContentUri("external_primary"), cv);
      if (u == null) throw new Exception("storage");
      // file is a display path; fileUri is the content uri that done and deleteUri act on.
      j.fileUri = u.toString(); j.file = "Movies/Boxstreamer/" + fname;
      return cr.openOutputStream(u, "w");
    }
    File mov = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    File dir = new File(mov, "Boxstreamer");
    // Reads as (mkdirs failed and it is not a directory) or it is not writable; either case falls
    // back to the app-specific Movies folder.
    if (!dir.mkdirs() && !dir.isDirectory() || !dir.canWrite()) {
      dir = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "Boxstreamer"); dir.mkdirs();
    }
    File fd = new File(dir, fname);
    j.file = fd.getAbsolutePath(); j.fileUri = Uri.fromFile(fd).toString();
    return new FileOutputStream(fd);
  }

  private void done(Job j) {
    // Only MediaStore items created on Q and later carry IS_PENDING; SAF and file uris fail the
    // prefix check, and update errors are ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && j.fileUri.startsWith("content://media/")) {
      try { ContentValues cv = new ContentValues(); cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
        getContentResolver().update(Uri.parse(j.fileUri), cv, null, null); } catch (Exception ignored) {}
    }
  }

  /**
   * A positive from adds an open-ended Range, e.g. from=1048576 sends "bytes=1048576-"; connect
   * waits up to 15 s and each read up to 20 s.
   */
  static HttpURLConnection conn(String url, long from) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("User-Agent", UA);
    c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(true);
    if (from > 0) c.setRequestProperty("Range", "bytes=" + from + "-");
    return c;
  }

  /** Synchronous GET → bytes (capped at 64 MB) */
  static byte[] get(String url) throws Exception {
    // Reading stops once the buffer passes 64 MB, so the result can exceed the cap by up to one 64
    // KB chunk; the connection is always disconnected.
    HttpURLConnection c = conn(url, 0);
    try (InputStream in = c.getInputStream()) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[65536]; int n;
      while ((n = in.read(buf)) > 0) { baos.write(buf, 0, n); if (baos.size() > 64 * 1024 * 1024) break; }
      return baos.toByteArray();
    } finally { c.disconnect(); }
  }

  static String resolve(String base, String rel) {
    // Relative references resolve against the base URL's directory, e.g. "seg1.ts" beside a
    // playlist; an unparsable pair returns the trimmed reference unchanged.
    try { return new URL(new URL(base), rel.trim()).toString(); } catch (Exception e) { return rel.trim(); }
  }

  /**
   * dur=0 never ends by time; otherwise the job ends once elapsed ms reach dur, or as soon as stop
   * is set.
   */
  private boolean over(Job j) { return j.stop || (j.dur > 0 && System.currentTimeMillis() - j.t0 >= j.dur); }

  private void run(Job j) {
    OutputStream out = null;
    try {
      // Matches a path ending in .m3u8 or .m3u before any query or fragment, so
      // "live.m3u8?token=1" counts as HLS.
      boolean hls = j.url.toLowerCase(Locale.ROOT).matches("^[^?#]*\\.m3u8?([?#].*)?$");
      if (!hls) {
        // Otherwise a probe request checks whether the Content-Type contains "mpegurl".
        HttpURLConnection pr = conn(j.url, 0);
        String ct = pr.getContentType() == null ? "" : pr.getContentType().toLowerCase(Locale.ROOT);
        hls = ct.contains("mpegurl"); pr.disconnect();
      }
      if (hls) {
        String text = new String(get(j.url), "UTF-8");
        String media = j.url;
        // A master playlist is swapped for the chosen variant, and text is nulled to force
        // fetching that media playlist.
        if (text.contains("#EXT-X-STREAM-INF")) { media = pickVariant(j.url, text, j.quality); text = null; }
        if (text == null) text = new String(get(media), "UTF-8");
        boolean fmp4 = text.contains("#EXT-X-MAP");              // init segment → fragmented MP4, otherwise MPEG-TS
        out = open(j, fmp4 ? ".mp4" : ".ts", fmp4 ? "video/mp4" : "video/mp2t");
        hlsLoop(j, media, out);
      } else {
        boolean mp4 = j.url.toLowerCase(Locale.ROOT).matches("^[^?#]*\\.(mp4|m4v|mov)([?#].*)?$");
        boolean mkv = j.url.toLowerCase(Locale.ROOT).matches("^[^?#]*\\.mkv([?#].*)?$");
        String ext = mp4 ? ".mp4" : mkv ? ".mkv" : ".ts";
        String mime = mp4 ? "video/mp4" : mkv ? "video/x-matroska" : "video/mp2t";
        out = open(j, ext, mime);
        rawLoop(j, out);
      }
      // The job is marked done only if some bytes were written; an empty result counts as an
      // error.
      j.state = j.bytes > 0 ? "done" : "error";
    } catch (Exception e) {
      // keep what was already recorded; only an empty recording counts as an error
      j.err = String.valueOf(e.getMessage()); j.state = j.bytes <= 0 ? "error" : "done";
    } finally {
      // The stream is closed before done, so IS_PENDING is cleared only after writing ends; an
      // errored job's partial file is then deleted.
      if (out != null) try { out.close(); } catch (Exception ignored) {}
      done(j);
      if ("error".equals(j.state) && !j.fileUri.isEmpty()) try { deleteUri(RecordService.this, j.fileUri); } catch (Exception ignored) {}
    }
  }

  /** Raw stream (progressive file / continuous upstream). */
  private void rawLoop(Job j, OutputStream out) throws Exception {
    // total stays -1 until a first 200 response gives a positive Content-Length.
    byte[] buf = new byte[262144];
    long total = -1; int retry = 0;
    while (!over(j)) {
      HttpURLConnection c = null;
      try {
        // Range resumes only when the length is known; streams of unknown length reconnect without
        // a Range.
        c = conn(j.url, j.bytes > 0 && total > 0 ? j.bytes : 0);
        int code = c.getResponseCode();
        if (code >= 400) throw new Exception("HTTP " + code);
        // The length is taken only from the first 200 response and never updated.
        if (total < 0 && code == 200) { try { long l = Long.parseLong(c.getHeaderField("Content-Length")); if (l > 0) total = l; } catch (Exception ignored) {} }
        // A server that ignores the Range answers 200 with the whole file; the bytes already
        // written are skipped.
        long skip = code == 200 && total > 0 ? j.bytes : 0;
        try (InputStream in = c.getInputStream()) {
          int n;
          // With bytes=1000 and a 200 restart, a 600-byte read writes nothing and leaves skip at
          // 400; the next 600-byte read writes its last 200. Any successful read resets retry.
          while (!over(j) && (n = in.read(buf)) > 0) { int off = (int) Math.min(n, skip); skip -= off; out.write(buf, off, n - off); j.bytes += n - off; retry = 0; }
        }
        if (total > 0 && j.bytes >= total) break;        // finite file complete
        if (!j.live) break;                              // not live → finish
      } catch (Exception e) {
        // After 30 consecutive failures the error propagates to run; the waits grow 1 s, 2 s and
        // so on, capped at 10 s.
        if (++retry > 30) throw e;
        Thread.sleep(Math.min(10000, retry * 1000));
      } finally { if (c != null) c.disconnect(); }
      // A pause between reconnects of unknown-length, unlimited streams that just ended cleanly,
      // so reconnects do not spin.
      if (total < 0 && j.dur == 0 && retry == 0 && !j.stop) Thread.sleep(500);
    }
  }

  /** Pick an HLS variant URI by quality (best → high bitrate, low → low). */
  static String pickVariant(String base, String text, String q) {
    // Each vs entry pairs a bandwidth with its index into uris, so sorting vs keeps the link to
    // the URI.
    List<long[]> vs = new ArrayList<long[]>(); List<String> uris = new ArrayList<String>();
    String[] lines = text.split("\\r?\\n");
    for (int i = 0; i < lines.length; i++) {
      if (lines[i].startsWith("#EXT-X-STREAM-INF")) {
        // A variant without BANDWIDTH counts as 0 and sorts lowest.
        long bw = 0; Matcher mm = Pattern.compile("BANDWIDTH=(\\d+)").matcher(lines[i]); if (mm.find()) bw = Long.parseLong(mm.group(1));
        for (int k = i + 1; k < lines.length; k++) {
          String nxt = lines[k].trim();
          // The first non-blank line after the tag that is not a tag or comment is taken as the
          // variant URI.
          if (!nxt.isEmpty() && !nxt.startsWith("#")) { vs.add(new long[]{bw, uris.size()}); uris.add(resolve(base, nxt)); break; }
        }
      }
    }
    // A playlist with tags but no URI lines falls back to the master URL itself.
    if (uris.isEmpty()) return base;
    Collections.sort(vs, (a, b) -> Long.compare(a[0], b[0]));
    // With 5 variants, "low" picks index 0, "medium" 2, and "best" or any other value 4.
    int idx = "low".equals(q) ? 0 : "medium".equals(q) ? vs.size() / 2 : vs.size() - 1;
    return uris.get((int) vs.get(idx)[1]);
  }

  /** HLS recorder m3u8/ts → file. */
  private void hlsLoop(Job j, String media, OutputStream out) throws Exception {
    // seen persists across playlist reloads so segments are not written twice; mapDone writes the
    // init segment once.
    Set<String> seen = new HashSet<String>(); int retry = 0; boolean mapDone = false;
    // The key is cached by URI and refetched only when the URI changes.
    byte[] key = null; String keyUri = null;
    while (!over(j)) {
      String text;
      try { text = new String(get(media), "UTF-8"); } catch (Exception e) {
        if (++retry > 30) throw e; Thread.sleep(Math.min(10000, retry * 1000)); continue;
      }
      retry = 0;
      String[] lines = text.split("\\r?\\n");
      // Each reload resets the sequence to 0 and the target duration to 6 s before reading the
      // tags.
      long seq = 0; double td = 6;
      boolean end = text.contains("#EXT-X-ENDLIST");
      String ivhex = null; boolean aes = false;                       // current #EXT-X-KEY
      long segIdx = 0;
      for (String lr : lines) {
        String line = lr.trim(); if (line.isEmpty()) continue;
        // 22 is the length of the "#EXT-X-MEDIA-SEQUENCE:" prefix, and also of the target-duration
        // prefix.
        if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) { try { seq = Long.parseLong(line.substring(22).trim()); } catch (Exception ignored) {} }
        else if (line.startsWith("#EXT-X-TARGETDURATION:")) { try { td = Double.parseDouble(line.substring(22).trim()); } catch (Exception ignored) {} }
        else if (line.startsWith("#EXT-X-MAP:")) {
          if (!mapDone) {
            Matcher mm = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
            if (mm.find()) { byte[] init = get(resolve(media, mm.group(1))); out.write(init); j.bytes += init.length; mapDone = true; }
          }
        } else if (line.startsWith("#EXT-X-KEY:")) {
          // A key line with any other method turns decryption off for the following segments; the
          // cached key bytes are kept.
          aes = line.contains("METHOD=AES-128");
          Matcher um = Pattern.compile("URI=\"([^\"]+)\"").matcher(line);
          if (aes && um.find()) {
            String kuri = resolve(media, um.group(1));
            if (!kuri.equals(keyUri)) { key = get(kuri); keyUri = kuri; }
          }
          Matcher iv = Pattern.compile("IV=0[xX]([0-9a-fA-F]+)").matcher(line);
          ivhex = iv.find() ? iv.group(1) : null;
        } else if (!line.startsWith("#")) {
          // Sequence plus position; with sequence 100, the third segment gets 102, used for dedup
          // and as the default IV.
          long gidx = seq + segIdx++;
          String sUrl = resolve(media, line), sKey = gidx + "|" + sUrl;
          if (seen.contains(sKey) || seen.contains(sUrl)) continue;     // not duplicated across reloads
          if (over(j)) break;
          byte[] data;
          // A failed download is not added to seen, so it is tried again on the next reload if
          // still listed.
          try { data = get(sUrl); } catch (Exception e) { continue; }   // skip transient segment errors
          // A segment that fails to decrypt is dropped the same way.
          if (aes && key != null && (data = decrypt(data, key, ivhex, gidx)) == null) continue;
          out.write(data); j.bytes += data.length;
          seen.add(sKey); seen.add(sUrl);
          // The set is emptied past 20000 entries to bound memory.
          if (seen.size() > 20000) seen.clear();
        }
      }
      if (end) break;
      // Waits half the target duration but at least 1 s: 6 s gives 3000 ms, 1 s gives 1000 ms.
      Thread.sleep((long) Math.max(1000, td * 500));                    // ~half a segment
    }
  }

  /** AES-128-CBC decryption (null when it fails); without an explicit IV the segment sequence number is used. */
  static byte[] decrypt(byte[] data, byte[] key, String ivHex, long sequence) {
    try {
      // Explicit hex keeps at most its last 32 digits, placed right-aligned, so "0x1F" sets only
      // iv[15]=0x1F.
      byte[] iv = new byte[16];
      if (ivHex != null) {
        String h = ivHex.length() > 32 ? ivHex.substring(ivHex.length() - 32) : ivHex;
        for (int i = 0; i < h.length() / 2; i++) iv[16 - h.length() / 2 + i] = (byte) Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
      } else {
        // The sequence is written big-endian into the last 8 bytes with the first 8 zero; sequence
        // 102 gives iv[15]=0x66.
        for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (sequence >>> (8 * i));
      }
      // doFinal strips the padding; any exception, such as a padding failure, makes the method
      // return null.
      Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
      c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
      return c.doFinal(data);
    } catch (Exception e) { return null; }
  }

  /** Remove a file by content:// (MediaStore / SAF) or a file path. */
  static void deleteUri(Context ctx, String uri) throws Exception {
    Uri u = Uri.parse(uri);
    // File uris are deleted by path and the boolean result is ignored.
    if ("file".equals(u.getScheme())) { new File(u.getPath()).delete(); return; }
    // SAF document uris go through DocumentsContract; other content uris, such as MediaStore
    // items, use the resolver's delete.
    if (DocumentsContract.isDocumentUri(ctx, u)) DocumentsContract.deleteDocument(ctx.getContentResolver(), u);
    else ctx.getContentResolver().delete(u, null, null);
  }

  @Override public void onDestroy() {
    // Flags every job; worker threads end at their next over check.
    synchronized (RecordService.class) { for (Job j : JOBS.values()) j.stop = true; }
    locks(false);
    super.onDestroy();
  }
}
