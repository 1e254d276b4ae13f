/*
 * Drives NativePlayerActivity through play calls on the bridge, as the web layer would. The tests
 * check the player's label after remote keys, the paths the Web server was asked for, and the
 * {index, position, error} reply once BACK closes the player. Time moves through device.pass,
 * which advances both the Robolectric clock and the real one, because the server answers on real
 * threads.
 */
package com.welsaro.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start and native playback, driven through the bridge as the web layer drives it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends BridgeTest {
  /** BACK first hides the player's controls when they show; it is pressed until the player is closed. */
  private JSONObject back() throws Exception {
    // Presses BACK at most three times, 200 ms apart, and stops as soon as the player has closed.
    for (int i = 0; i < 3 && device.started != null; i++) { device.key(KeyEvent.KEYCODE_BACK); device.pass(200); }
    return reply();
  }

  private JSONObject reply() {
    // Takes the latest reply whatever call it answers, so if the player did not close this can be
    // an older reply.
    return device.replies.get(device.replies.size() - 1).optJSONObject("data");
  }

  private boolean requested(String path) { return web.requests.contains(path); }

  @Test
  public void appStartsWithThePluginOnTheBridge() throws Exception {
    assertNotNull(device.main.get().getBridge().getPlugin("WelsaroTV"));
    // With no URLs the player reports an error at once, and MainActivity stays in front.
    assertTrue(call("play", "{urls: []}").getBoolean("error"));
    assertTrue(device.front() instanceof MainActivity);
  }

  @Test
  public void playsLiveChannelsZapsAndRepliesWhenClosed() throws Exception {
    call("play", "{urls: ['URL/a/live.m3u8', 'URL/b/live.m3u8'], titles: ['News', 'Sport'], index: 1, live: true}");
    // The label shows the 1-based position, two spaces and the title, so index 1 reads "2  Sport".
    assertEquals("2  Sport", device.label());
    device.pass(2000);
    // CHANNEL_UP moves to the next channel and wraps: from index 1 of two it lands on index 0.
    device.key(KeyEvent.KEYCODE_CHANNEL_UP);
    device.pass(100);
    assertEquals("1  News", device.label());
    JSONObject r = back();
    assertEquals(0, r.getInt("index"));
    // A live channel reports position 0 on close.
    assertEquals(0, r.getLong("position"));
    assertFalse(r.getBoolean("error"));
    assertTrue(requested("/a/live.m3u8") && requested("/b/live.m3u8"));
  }

  @Test
  public void zapWrapsAroundAndTheIndexIsClamped() throws Exception {
    // Index 7 of three channels is clamped to the last one, "3  C". Wrapping would have given 7
    // mod 3 = 1, "2  B".
    call("play", "{urls: ['URL/a/live.m3u8', 'URL/b/live.m3u8', 'URL/c/live.m3u8'], titles: ['A', 'B', 'C'], index: 7}");
    assertEquals("3  C", device.label());
    // MEDIA_NEXT wraps from the last channel to the first, PAGE_DOWN wraps from the first back to
    // the last, and CHANNEL_DOWN steps back one.
    device.key(KeyEvent.KEYCODE_MEDIA_NEXT);
    device.pass(100);
    assertEquals("1  A", device.label());
    device.key(KeyEvent.KEYCODE_PAGE_DOWN);
    device.pass(100);
    assertEquals("3  C", device.label());
    device.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
    device.pass(100);
    assertEquals("2  B", device.label());
  }

  @Test
  public void failingStreamTriesItsAlternativeThenBackupsThenShowsTheFailure() throws Exception {
    // The alts keys are channel indexes written as strings, so '1' gives backups for the second
    // URL only.
    call("play", "{urls: ['URL/live/stream.m3u8?k=1', 'URL/live/gone.m3u8', 'URL/live/dead.m3u8'], titles: ['One', 'Two', 'Three'],"
        + " alts: {'1': ['URL/bad.ts', 'URL/b/live.m3u8']}}");
    device.pass(6000);
    // The .m3u8 gets a 404, and the player then asks for the same path with .ts and the query
    // kept; the server sends an endless TS stream there, so no failure is shown.
    assertTrue(requested("/live/stream.ts?k=1"));
    assertNull("no failure shown", device.label());
    device.key(KeyEvent.KEYCODE_CHANNEL_UP);
    device.pass(9000);
    // Order for channel two: gone.m3u8, then gone.ts, then each backup in turn. A .ts backup is
    // not retried as .m3u8.
    assertTrue(requested("/live/gone.ts") && requested("/bad.ts") && requested("/b/live.m3u8"));
    assertFalse(requested("/bad.m3u8"));
    device.key(KeyEvent.KEYCODE_CHANNEL_UP);
    device.pass(9000);
    // A live channel with nothing left to try keeps the player open and shows the failure in the
    // label.
    assertTrue(device.label().endsWith("This channel cannot be played right now"));
    assertTrue(device.started != null && !device.started.get().isFinishing());
    assertTrue(back().getBoolean("error"));
  }

  @Test
  public void vodStartsAtStartAtOnlyOnTheFirstAttemptAndClosesItselfOnFailure() throws Exception {
    // A 20 s VOD playlist: ten segments of 2 s each.
    StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-PLAYLIST-TYPE:VOD\n");
    for (int i = 0; i < 10; i++) m.append("#EXTINF:2.0,\nseg").append(i).append(".ts\n");
    web.files.put("/movie.m3u8", m.append("#EXT-X-ENDLIST\n").toString().getBytes());
    web.files.put("/other.ts", Web.SEGMENT);
    call("play", "{urls: ['URL/movie.m3u8'], titles: ['Movie'], live: false, startAt: 5}");
    assertTrue(back().getLong("position") >= 5);
    // other.m3u8 gets a 404 and other.ts plays instead; startAt is not applied to this second
    // attempt, so the position stays under 5.
    call("play", "{urls: ['URL/other.m3u8'], live: false, startAt: 5}");
    device.pass(5000);
    assertTrue(requested("/other.ts"));
    assertTrue(back().getLong("position") < 5);
    // A VOD that fails every attempt closes the player by itself, without BACK, and replies with
    // an error.
    call("play", "{urls: ['URL/none.mp4'], live: false}");
    device.pass(8000);
    assertTrue(reply().getBoolean("error"));
    assertTrue(device.front() instanceof MainActivity);
  }
}
