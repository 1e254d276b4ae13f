/*
 * Records through the bridge against the Web server, then reads the result back through the
 * content resolver and compares it byte for byte. Each test polls RecordService.JOBS until its job
 * has left the "recording" state, then takes the job's state, file, uri and size from the
 * recordings reply. Other tests call RecordService's static helpers directly for variant choice,
 * name cleaning and URL resolving. Scheduling tests rely on Device firing the alarms that fall due
 * and starting each service it is asked for.
 */
package com.welsaro.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Recording and scheduling through the bridge, and the rules that RecordService's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends BridgeTest {
  /** The job with this id from the `recordings` reply, once it is no longer recording (20 s at most). */
  private JSONObject finished(String id) throws Exception {
    // The job must already be in JOBS when this is called; 100 polls of 200 ms make the 20 s
    // limit.
    for (int i = 0; i < 100 && RecordService.JOBS.get(id).state.equals("recording"); i++) device.pass(200);
    JSONArray all = call("recordings", "{}").getJSONArray("recordings");
    // Returns null when the reply lists no job with this id.
    for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
    return null;
  }

  private byte[] read(String uri) throws Exception {
    // Reading through the resolver handles MediaStore, document and file URIs alike, backed by the
    // stub providers.
    try (InputStream in = device.app.getContentResolver().openInputStream(Uri.parse(uri))) {
      return in.readAllBytes();
    }
  }

  private static byte[] join(byte[]... parts) {
    ByteArrayOutputStream o = new ByteArrayOutputStream();
    for (byte[] p : parts) o.writeBytes(p);
    return o.toByteArray();
  }

  /** Serves path.m3u8: the head lines, then n segments, each with bytes of its own, which it returns. */
  private byte[][] playlist(String path, String head, int n) {
    // Segment lines hold bare names: "/tv/news" lists news0.ts, which resolves against the
    // playlist's folder to /tv/news0.ts, the path that holds the bytes. Each body is distinct, for
    // example "/tv/news segment 1", so a wrong order or a repeated segment shows up in the result.
    StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n" + head);
    byte[][] segments = new byte[n][];
    for (int i = 0; i < n; i++) {
      segments[i] = (path + " segment " + i).getBytes();
      web.files.put(path + i + ".ts", segments[i]);
      s.append("#EXTINF:1,\n").append(path.substring(path.lastIndexOf('/') + 1)).append(i).append(".ts\n");
    }
    web.files.put(path + ".m3u8", s.append("#EXT-X-ENDLIST\n").toString().getBytes());
    return segments;
  }

  @Test
  public void recordsAnHlsStreamToTheMediaStore() throws Exception {
    byte[][] s = playlist("/tv/news", "", 3);
    // The expected file name is cleaned to "News Late Show " with more after it, ends in .ts, and
    // lives in the MediaStore; its content is the three segments joined in order.
    call("record", "{id: 'hls', url: 'URL/tv/news.m3u8', name: 'News: Late/Show'}");
    JSONObject job = finished("hls");
    assertEquals("done", job.getString("state"));
    assertTrue(job.getString("file").contains("News Late Show "));
    assertTrue(job.getString("file").endsWith(".ts"));
    assertTrue(job.getString("uri").startsWith("content://media/"));
    assertArrayEquals(join(s[0], s[1], s[2]), read(job.getString("uri")));
  }

  @Test
  public void stopsOneRecordingOrAllAndListsThemWithTheNotification() throws Exception {
    call("record", "{id: 'one', url: 'URL/a/stream.ts'}");
    call("record", "{id: 'two', url: 'URL/b/stream.ts'}");
    device.pass(2000);
    NotificationManager nm = device.app.getSystemService(NotificationManager.class);
    // Notification 42's title counts the active jobs: two streams give "● REC (2)".
    assertEquals("● REC (2)", shadowOf(nm).getNotification(42).extras.getString(Notification.EXTRA_TITLE));
    call("stopRecord", "{id: 'one'}");
    assertEquals("done", finished("one").getString("state"));
    JSONObject two = finished("two");
    assertEquals("recording", two.getString("state"));
    assertTrue(two.getLong("size") > 0);
    // With no id every job stops. The service then stops itself, and a second stop-all with
    // nothing running leaves no service behind.
    call("stopRecord", "{}");
    assertEquals("done", finished("two").getString("state"));
    device.pass(2000);
    assertEquals(null, device.service);
    call("stopRecord", "{}");
    device.pass(2000);
    assertEquals(null, device.service);
  }

  @Test
  public void recordsToTheSdCardAndAPickedFolderAndDeletes() throws Exception {
    web.files.put("/film.mp4", "mp4 bytes".getBytes());
    call("record", "{id: 'sd', url: 'URL/film.mp4', where: 'sd', live: false}");
    JSONObject sd = finished("sd");
    File file = new File(sd.getString("file"));
    // With where 'sd' the file lands on the SD card and keeps the URL's .mp4 extension.
    assertTrue(file.getPath().contains("sdcard") && file.getName().endsWith(".mp4"));
    assertArrayEquals("mp4 bytes".getBytes(), read(sd.getString("uri")));
    // Device answers the picker with DocumentsStub's folder, and the job's file is then a name
    // inside that folder.
    String tree = call("pickFolder", "{}").getString("tree");
    call("record", "{id: 'tree', url: 'URL/film.mp4', where: 'tree', tree: '" + tree + "', live: false}");
    JSONObject doc = finished("tree");
    assertTrue(new File(DocumentsStub.file("Picked"), doc.getString("file")).exists());
    assertArrayEquals("mp4 bytes".getBytes(), read(doc.getString("uri")));
    call("deleteRecording", "{uri: '" + doc.getString("uri") + "'}");
    call("deleteRecording", "{uri: '" + sd.getString("uri") + "'}");
    assertFalse(new File(DocumentsStub.file("Picked"), doc.getString("file")).exists());
    assertFalse(file.exists());
    web.files.put("/cut.mp4", "0123456789".repeat(100).getBytes());
    // The server cuts this file off halfway unless a Range is asked, so the full 1000 bytes are
    // there only if the recorder resumes with a Range request.
    call("record", "{id: 'resumed', url: 'URL/cut.mp4'}");
    assertArrayEquals(web.files.get("/cut.mp4"), read(finished("resumed").getString("uri")));
  }

  @Test
  public void choosesVariantsCleansNamesAndResolvesUrls() {
    // Bandwidths: hi 3000000, lo 800000, mid 1500000. The blank line before mid.m3u8 is skipped.
    String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=3000000\nhi/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=800000\n"
        + "lo.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1500000\n\nmid.m3u8?t=1\n";
    String base = "http://h/tv/master.m3u8";
    // low takes the smallest bandwidth, medium the middle one, and best or high the largest, each
    // resolved against the master's folder.
    assertEquals("http://h/tv/lo.m3u8", RecordService.pickVariant(base, master, "low"));
    assertEquals("http://h/tv/mid.m3u8?t=1", RecordService.pickVariant(base, master, "medium"));
    assertEquals("http://h/tv/hi/index.m3u8", RecordService.pickVariant(base, master, "best"));
    assertEquals("http://h/tv/hi/index.m3u8", RecordService.pickVariant(base, master, "high"));
    // A variant tag with no URI line after it leaves the master URL itself.
    assertEquals(base, RecordService.pickVariant(base, "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n", "low"));
    // Each of / \ : * ? " < > | and the tab becomes a space, ">|" ends up as one space, and the
    // ends are trimmed; names are capped at 80 characters.
    assertEquals("a b c d e f g h i", RecordService.clean(" a/b\\c:d*e?f\"g<h>|\ti "));
    assertEquals(80, RecordService.clean("x".repeat(100)).length());
    // References are trimmed first: "../seg/1.ts" from /tv/ resolves to /seg/1.ts, an absolute URL
    // stays as it is, and against a base that is not a URL the trimmed reference comes back as
    // given.
    assertEquals("http://h/seg/1.ts", RecordService.resolve(base, " ../seg/1.ts "));
    assertEquals("http://o/2.ts", RecordService.resolve(base, "http://o/2.ts"));
    assertEquals("x.ts", RecordService.resolve("not a url", " x.ts"));
  }

  private static byte[] encrypt(byte[] key, int ivLast, byte[] data) throws Exception {
    byte[] iv = new byte[16];
    // Only the last IV byte is set; a full IV of zeros except that byte matches the playlist's IV
    // attribute and the sequence-number form.
    iv[15] = (byte) ivLast;
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  @Test
  public void decryptsAes128SegmentsWithTheGivenIvOrTheSequenceNumber() throws Exception {
    byte[] key = "0123456789abcdef".getBytes();
    web.files.put("/k.bin", key);
    web.files.put("/c0.ts", encrypt(key, 0x1A, "first".getBytes()));
    web.files.put("/c1.ts", encrypt(key, 6, "second".getBytes()));
    web.files.put("/plain.ts", "plain".getBytes());
    // The first key gives c0 its IV explicitly. The second has none, so c1 (media sequence 5 + 1 =
    // 6) must be decrypted with IV 6. plain.ts still falls under that key, and the expected output
    // holds no bytes from it.
    web.files.put("/aes.m3u8", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:5\n"
        + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\",IV=0x0000000000000000000000000000001A\n#EXTINF:1,\nc0.ts\n"
        + "#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n#EXTINF:1,\nc1.ts\n#EXTINF:1,\nplain.ts\n#EXT-X-ENDLIST\n").getBytes());
    call("record", "{id: 'aes', url: 'URL/aes.m3u8'}");
    assertEquals("firstsecond", new String(read(finished("aes").getString("uri"))));
  }

  @Test
  public void writesTheInitSegmentOnceAndNoSegmentTwiceAcrossReloads() throws Exception {
    // The first playlist lists s0 and s1 and has no end tag. After the first bytes are written it
    // becomes s1 and s2 with an end tag, so s1 appears in both versions yet must be written once,
    // after a single init.
    byte[][] s = playlist("/f/s", "#EXT-X-MAP:URI=\"init.mp4\"\n", 3);
    web.files.put("/f/init.mp4", "init".getBytes());
    String all = new String(web.files.get("/f/s.m3u8")).replace("#EXT-X-ENDLIST\n", "");
    web.files.put("/f/s.m3u8", all.replace("#EXTINF:1,\ns2.ts\n", "").getBytes());
    call("record", "{id: 'fmp4', url: 'URL/f/s.m3u8'}");
    // Waits up to 1 s for the first bytes, so that the first version of the playlist has been read
    // before it is swapped.
    for (int i = 0; i < 50 && RecordService.JOBS.get("fmp4").bytes == 0; i++) device.pass(20);
    web.files.put("/f/s.m3u8", (all.replace("#EXTINF:1,\ns0.ts\n", "") + "#EXT-X-ENDLIST\n").getBytes());
    JSONObject job = finished("fmp4");
    // An init map makes the file .mp4.
    assertTrue(job.getString("file").endsWith(".mp4"));
    assertArrayEquals(join("init".getBytes(), s[0], s[1], s[2]), read(job.getString("uri")));
  }

  @Test
  public void detectsHlsByContentTypeAndLeavesNoFileOnError() throws Exception {
    byte[][] s = playlist("/p/list", "", 2);
    // The path has no .m3u8 extension; the server labels the body as a playlist because it starts
    // with #EXTM3U.
    web.files.put("/p/playlist", web.files.get("/p/list.m3u8"));
    call("record", "{id: 'typed', url: 'URL/p/playlist'}");
    assertArrayEquals(join(s[0], s[1]), read(finished("typed").getString("uri")));
    call("record", "{id: 'missing', url: 'URL/missing.m3u8'}");
    JSONObject missing = finished("missing");
    assertEquals("error", missing.getString("state"));
    // A playlist that gets a 404 ends in error with an empty uri.
    assertEquals("", missing.getString("uri"));
    playlist("/e/noinit", "#EXT-X-MAP:URI=\"gone.mp4\"\n", 1);
    call("record", "{id: 'empty', url: 'URL/e/noinit.m3u8'}");
    JSONObject empty = finished("empty");
    assertEquals("error", empty.getString("state"));
    // A missing init segment ends in error and leaves no file in external storage.
    assertFalse(new File(Environment.getExternalStorageDirectory(), empty.getString("file")).exists());
    playlist("/e/lost", "", 1);
    web.files.remove("/e/lost0.ts");
    call("record", "{id: 'lost', url: 'URL/e/lost.m3u8'}");
    assertEquals("error", finished("lost").getString("state"));
  }

  @Test
  public void aScheduledRecordingStartsWhenItsAlarmFires() throws Exception {
    byte[][] s = playlist("/at/show", "", 2);
    // Due 1.5 s ahead, and the stored options come back with their id. Polling allows up to 5 s
    // for the fired alarm to create the job, and the entry is expected to be gone afterwards.
    call("schedule", "{id: 'timed', at: " + (System.currentTimeMillis() + 1500) + ", url: 'URL/at/show.m3u8', name: 'Show'}");
    assertEquals("timed", call("schedules", "{}").getJSONArray("schedules").getJSONObject(0).getString("id"));
    for (int i = 0; i < 100 && !RecordService.JOBS.containsKey("timed"); i++) device.pass(50);
    assertArrayEquals(join(s[0], s[1]), read(finished("timed").getString("uri")));
    assertEquals(0, call("schedules", "{}").getJSONArray("schedules").length());
  }

  @Test
  public void anUnscheduledRecordingNeverStarts() throws Exception {
    // Due 60 s ahead, so the alarm cannot fire during the test before it is cancelled.
    call("schedule", "{id: 'dropped', at: " + (System.currentTimeMillis() + 60000) + ", url: 'URL/none.m3u8'}");
    AlarmManager am = device.app.getSystemService(AlarmManager.class);
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    call("unschedule", "{id: 'dropped'}");
    assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    assertEquals(0, call("schedules", "{}").getJSONArray("schedules").length());
  }
}
