/*
 * Full-screen ExoPlayer screen that plays one entry from a list of stream URLs passed in the
 * launch intent, with a title overlay and, for live lists, channel switching by remote keys.
 * Failures move through a fixed chain: first the alternative() form of the URL, then the backup
 * URLs for the current index from the "alts" JSON, then an error message. For on-demand items the
 * screen also closes after that message. Two rebuffers within two minutes cap the video bitrate at
 * 70% for two minutes. All state changes happen on the main thread through the handler h. The
 * result intent reports the index, the position in seconds and an error flag.
 */
package com.welsaro.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativePlayerActivity extends Activity {
  private ExoPlayer player;
  private PlayerView view;
  private TextView label;
  private DefaultTrackSelector selector;
  private String[] urls, titles;
  /**
   * attempt is 0 while playing the URL as given and 1 while playing its alternative(); it returns
   * to 0 when playback reaches READY.
   */
  private int index, attempt = 0;
  /**
   * failed is set only once every fallback is used up, and is reported as the error flag;
   * readyOnce separates first-load buffering from later rebuffering.
   */
  private boolean failed = false, readyOnce = false, capped = false, live;
  /**
   * Resume position in seconds: play() multiplies it by 1000, and finishWith reports position
   * divided by 1000.
   */
  private long startAt;
  /**
   * Times of recent rebuffers from elapsedRealtime; entries older than 120 s are pruned on each
   * new event.
   */
  private final ArrayList<Long> rebuf = new ArrayList<>();
  /**
   * Maps a channel index, as a string key, to an array of backup URLs; altPos is the next one to
   * try, and override replaces urls[index] while a backup is in use.
   */
  private JSONObject alts = null;
  private int altPos = 0;
  private String override = null;
  private final Handler h = new Handler(Looper.getMainLooper());

  /**
   * Swaps a playlist ending for a TS ending and back, keeping any query; "/live/7.m3u8?k=2"
   * becomes "/live/7.ts?k=2". TS is only turned back into m3u8 when the URL contains "/live/". A
   * null result makes onFail skip straight to the final failure.
   */
  private static String alternative(String u) {
    if (u == null) return null;
    int q = u.indexOf('?');
    String base = q >= 0 ? u.substring(0, q) : u;
    String query = q >= 0 ? u.substring(q) : "";
    if (base.toLowerCase().endsWith(".m3u8")) return base.substring(0, base.length() - 5) + ".ts" + query;
    if (base.toLowerCase().endsWith(".ts") && u.toLowerCase().contains("/live/")) return base.substring(0, base.length() - 3) + ".m3u8" + query;
    return null;
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Intent it = getIntent();
    urls = it.getStringArrayExtra("urls");
    titles = it.getStringArrayExtra("titles");
    index = it.getIntExtra("index", 0);
    live = it.getBooleanExtra("live", true);
    startAt = it.getLongExtra("startAt", 0);
    try {
      String a = it.getStringExtra("alts");
      // A string of two characters or fewer, such as "{}", is ignored; a parse error leaves alts
      // null, which turns off backup streams.
      if (a != null && a.length() > 2) alts = new JSONObject(a);
    } catch (Exception e) {
      alts = null;
    }
    // With no URLs there is nothing to play, so the screen returns at once with the error flag
    // set.
    if (urls == null || urls.length == 0) { finishWith(true); return; }
    // Missing or mismatched titles become an all-null array of the same length, so titles[index]
    // can always be read.
    if (titles == null || titles.length != urls.length) titles = new String[urls.length];
    // Clamps the start index into range; with 3 URLs, 9 becomes 2 and -1 becomes 0.
    index = Math.max(0, Math.min(index, urls.length - 1));
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    view = new PlayerView(this);
    view.setKeepScreenOn(true);
    view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
    view.setControllerShowTimeoutMs(3500);
    root.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    label = new TextView(this);
    label.setTextColor(Color.WHITE);
    label.setTextSize(22);
    label.setBackgroundColor(0xAA000000);
    label.setPadding(36, 18, 36, 18);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    lp.setMargins(40, 40, 40, 40);
    root.addView(label, lp);
    setContentView(root);
    DefaultRenderersFactory rf = new DefaultRenderersFactory(this)
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON)
        .setEnableDecoderFallback(true);
    // Cross-protocol redirects let an http URL redirect to https and back; connect and read give
    // up after 15 s and 20 s.
    DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
        .setUserAgent("VLC/3.0.20 LibVLC/3.0.20")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15000)
        .setReadTimeoutMs(20000);
    selector = new DefaultTrackSelector(this);
    // Buffers 20 to 60 s ahead, starts playback after 1.5 s is buffered and resumes after 4 s
    // following a rebuffer.
    player = new ExoPlayer.Builder(this, rf)
        .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(new DefaultDataSource.Factory(this, http)))
        .setLoadControl(new DefaultLoadControl.Builder()
            .setBufferDurationsMs(20000, 60000, 1500, 4000)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build())
        .setTrackSelector(selector)
        .build();
    view.setPlayer(player);
    player.addListener(new Player.Listener() {
      @Override
      public void onPlayerError(PlaybackException e) { onFail(); }
      @Override
      public void onPlaybackStateChanged(int s) {
        // A live stream that reaches its end is treated as a dropped stream and goes down the
        // failure chain.
        if (s == Player.STATE_ENDED && live) onFail();
        // Reaching READY clears attempt, so a later error first tries the alternative URL again.
        if (s == Player.STATE_READY) { attempt = 0; failed = false; readyOnce = true; }
        if (s == Player.STATE_BUFFERING && readyOnce) onRebuffer();
      }
    });
    play(true);
  }

  /**
   * Chooses the URL from override or urls[index], using its alternative() on attempt 1, then loads
   * and starts it.
   */
  private void play(boolean resetAttempt) {
    if (resetAttempt) attempt = 0;
    String base = override != null ? override : urls[index];
    String u = attempt == 0 ? base : alternative(base);
    if (u == null) { onFinalFail(); return; }
    MediaItem.Builder mb = new MediaItem.Builder().setUri(Uri.parse(u));
    String path = u.toLowerCase();
    int q = path.indexOf('?');
    if (q >= 0) path = path.substring(0, q);
    // The MIME type is checked on the path without the query, so "a.m3u8?x=1" or a ".m3u" file is
    // still loaded as HLS.
    if (path.endsWith(".m3u8") || path.endsWith(".m3u"))
      mb.setMimeType(MimeTypes.APPLICATION_M3U8);
    if (live)
      mb.setLiveConfiguration(new MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(15000).setMinPlaybackSpeed(1f).setMaxPlaybackSpeed(1f).build());
    // Cleared so the buffering while the new item loads is not counted as a rebuffer.
    readyOnce = false;
    // Resumes only on-demand items on the first attempt; startAt 90 seeks to 90000 ms, and
    // otherwise the default position is used.
    player.setMediaItem(mb.build(), (!live && startAt > 0 && attempt == 0) ? startAt * 1000 : C.TIME_UNSET);
    player.prepare();
    player.setPlayWhenReady(true);
    showLabel();
  }

  private void onRebuffer() {
    long now = SystemClock.elapsedRealtime();
    for (int i = rebuf.size() - 1; i >= 0; i--) if (now - rebuf.get(i) > 120000) rebuf.remove(i);
    rebuf.add(now);
    if (rebuf.size() < 2) return;
    // Clearing means each new cap needs two fresh rebuffers; if the bitrate is unknown the events
    // are still dropped and nothing is capped.
    rebuf.clear();
    Format f = player.getVideoFormat();
    int br = f != null && f.bitrate > 0 ? f.bitrate : 0;
    if (br <= 0) return;
    // A 5,000,000 bps format gives a 3,500,000 cap; a later cap is taken from the format then
    // playing, so it can step lower.
    selector.setParameters(selector.buildUponParameters().setMaxVideoBitrate((int) (br * 0.70)));
    capped = true;
    label.setText("\u2193 Qualität reduziert · Quality lowered");
    label.setVisibility(View.VISIBLE);
    h.postDelayed(() -> label.setVisibility(View.GONE), 3000);
    // Rescheduling makes the ceiling last 120 s from the latest cap.
    h.removeCallbacks(uncap);
    h.postDelayed(uncap, 120000);
  }

  /**
   * Lifts the ceiling only if a cap is still active.
   */
  private final Runnable uncap = () -> {
    if (capped && selector != null) {
      capped = false;
      selector.setParameters(selector.buildUponParameters().setMaxVideoBitrate(Integer.MAX_VALUE));
    }
  };

  private void onFail() {
    if (attempt == 0 && alternative(override != null ? override : urls[index]) != null) {
      // The replay is posted rather than run inside the listener callback; a failure while attempt
      // is 1 goes to onFinalFail.
      attempt = 1; h.post(() -> play(false));
    } else onFinalFail();
  }

  private void onFinalFail() {
    if (live && alts != null) {
      JSONArray a = alts.optJSONArray(String.valueOf(index));
      if (a != null && altPos < a.length()) {
        // altPos is advanced before the label is built, so the first backup shows as "1/3"; a
        // missing or empty entry falls through to the error message.
        String next = a.optString(altPos++, null);
        override = next;
        if (next != null && next.length() > 0) {
          label.setText((titles[index] != null ? titles[index] + "\n" : "") + "⇄ Ersatz-Stream · Backup stream " + altPos + "/" + a.length());
          label.setVisibility(View.VISIBLE);
          attempt = 0;
          h.post(() -> play(false));
          return;
        }
      }
    }
    failed = true;
    label.setText((titles[index] != null ? titles[index] + "\n" : "")
        + "⚠ Dieser Sender ist im Moment nicht erreichbar · This channel cannot be played right now");
    label.setVisibility(View.VISIBLE);
    // Live screens stay open on the error so the user can switch channel; on-demand screens close
    // with the error flag after 3.5 s.
    if (!live) h.postDelayed(() -> finishWith(true), 3500);
  }

  private void showLabel() {
    String t = titles[index];
    if (t == null || t.isEmpty()) { label.setVisibility(View.GONE); return; }
    // The 1-based channel number is shown only for live lists of more than one entry.
    label.setText((live && urls.length > 1 ? (index + 1) + "  " : "") + t + (override != null ? "  ⇄ Backup" : ""));
    label.setVisibility(View.VISIBLE);
    // The "lbl" token cancels only the previous title hide, so each call gives a full 3 s; the
    // untagged hide from onRebuffer is not affected.
    h.removeCallbacksAndMessages("lbl");
    h.postAtTime(() -> label.setVisibility(View.GONE), "lbl", SystemClock.uptimeMillis() + 3000);
  }

  private void zap(int d) {
    if (!live || urls.length < 2) return;
    // Wraps in both directions; with 5 URLs, index 0 and d = -1 gives (0 - 1 + 5) % 5 = 4.
    index = (index + d + urls.length) % urls.length;
    startAt = 0;
    // Resets so the new channel starts from its own URL and the first of its backups.
    override = null;
    altPos = 0;
    play(true);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    if (e.getAction() == KeyEvent.ACTION_DOWN) {
      int k = e.getKeyCode();
      if (k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP || k == KeyEvent.KEYCODE_MEDIA_NEXT) { zap(1); return true; }
      if (k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN || k == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { zap(-1); return true; }
      // With the controller hidden, D-pad up moves to the previous channel and down to the next;
      // when it is fully visible, these keys are left for the controller.
      if (live && !view.isControllerFullyVisible() && (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN)) { zap(k == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1); return true; }
      // BACK blendet zuerst die sichtbare Steuerung aus
      if (k == KeyEvent.KEYCODE_BACK && view.isControllerFullyVisible()) { view.hideController(); return true; }
    }
    return super.dispatchKeyEvent(e);
  }

  @Override
  public void onBackPressed() { finishWith(false); }

  private void finishWith(boolean error) {
    Intent r = new Intent();
    r.putExtra("index", index);
    // Position in seconds for on-demand items only; live items or a missing player report 0.
    r.putExtra("position", player != null && !live ? Math.max(0, player.getCurrentPosition() / 1000) : 0L);
    r.putExtra("error", error || failed);
    setResult(RESULT_OK, r);
    finish();
  }

  @Override
  protected void onStop() { super.onStop(); if (player != null) player.setPlayWhenReady(false); }

  @Override
  protected void onStart() {
    super.onStart();
    // Resumes after onStop paused it, unless the screen is closing.
    if (player != null && !isFinishing()) player.setPlayWhenReady(true);
  }

  @Override
  protected void onDestroy() {
    // Drops pending replays, label hides and the uncap before release, so none of them touch a
    // released player.
    h.removeCallbacksAndMessages(null);
    if (player != null) { player.release(); player = null; }
    super.onDestroy();
  }
}
