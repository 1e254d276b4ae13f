/*
 * Bridges calls from the web layer to native Android code. play and pickFolder start an activity
 * for a result, and the callback named in the call (played or picked) turns that result into the
 * reply. record and stopRecord hand intents to RecordService as foreground-service starts, while
 * recordings and deleteRecording call its static methods directly. schedule stores each call's
 * options as JSON in the welsaro_rec preferences under s_<id> and sets a wake-up alarm whose
 * broadcast carries the same extras that record sends; unschedule cancels that alarm and drops the
 * entry, and schedules lists the stored entries.
 */
package com.welsaro.player;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;

import org.json.JSONException;

/** The web layer's way to the native parts: the full-screen player, the recorder and its schedule. */
@CapacitorPlugin(name = "WelsaroTV")
public class WelsaroTVPlugin extends Plugin {

  /**
   * Copies the array element by element; a missing array gives null rather than an empty array.
   */
  private static String[] strings(JSArray a) {
    if (a == null) return null;
    String[] s = new String[a.length()];
    for (int i = 0; i < s.length; i++) s[i] = a.optString(i);
    return s;
  }

  /** Opens NativePlayerActivity; resolves with {index, position, error} when it closes. */
  @PluginMethod
  public void play(PluginCall call) {
    // alts goes into the intent as JSON text, since an Intent extra cannot hold a JSObject; index
    // defaults to 0, live to true, and a missing startAt reads as 0 through optLong.
    JSObject alts = call.getObject("alts");
    Intent i = new Intent(getContext(), NativePlayerActivity.class)
        .putExtra("urls", strings(call.getArray("urls")))
        .putExtra("titles", strings(call.getArray("titles")))
        .putExtra("index", call.getInt("index", 0))
        .putExtra("live", call.getBoolean("live", true))
        .putExtra("startAt", call.getData().optLong("startAt"))
        .putExtra("alts", alts != null ? alts.toString() : null);
    // The last argument must match the name of the @ActivityCallback method that receives the
    // result.
    startActivityForResult(call, i, "played");
  }

  @ActivityCallback
  private void played(PluginCall call, ActivityResult result) {
    // A result with no data falls back to an empty Intent, so the reply gets the defaults index 0,
    // position 0 and error true; a player that closes without extras is reported as failed.
    Intent d = result.getData() != null ? result.getData() : new Intent();
    JSObject r = new JSObject();
    r.put("index", d.getIntExtra("index", 0));
    r.put("position", d.getLongExtra("position", 0));
    r.put("error", d.getBooleanExtra("error", true));
    call.resolve(r);
  }

  /** Options id, url, name, quality, where, tree, dur (seconds) and live, as RecordService reads them. */
  private static Intent recordExtras(Intent i, PluginCall call) {
    // Each key is copied even when the option is absent, which gives a null extra; dur reads as 0
    // when missing and live defaults to true.
    for (String k : new String[] {"id", "url", "name", "quality", "where", "tree"}) i.putExtra(k, call.getString(k));
    return i.putExtra("dur", call.getData().optLong("dur")).putExtra("live", call.getBoolean("live", true));
  }

  @PluginMethod
  public void record(PluginCall call) {
    // Resolves as soon as the service is asked to start, not when recording begins or ends.
    ContextCompat.startForegroundService(getContext(), recordExtras(new Intent(getContext(), RecordService.class), call));
    call.resolve();
  }

  /** Stops the recording with the given id, or all of them. */
  @PluginMethod
  public void stopRecord(PluginCall call) {
    // With no id option the extra is null, which RecordService takes as stopping every job, as the
    // doc comment and the tests expect.
    Intent stop = new Intent(getContext(), RecordService.class).setAction("stop").putExtra("id", call.getString("id"));
    ContextCompat.startForegroundService(getContext(), stop);
    call.resolve();
  }

  @PluginMethod
  public void recordings(PluginCall call) {
    JSObject r = new JSObject();
    r.put("recordings", RecordService.status());
    call.resolve(r);
  }

  @PluginMethod
  public void deleteRecording(PluginCall call) {
    try {
      // Any failure in deleting, whatever its type, becomes a rejection that carries the
      // exception's message.
      RecordService.deleteUri(getContext(), call.getString("uri"));
      call.resolve();
    } catch (Exception e) {
      call.reject(e.getMessage(), e);
    }
  }

  /** The system's folder picker; resolves with {tree} for record's where "tree". */
  @PluginMethod
  public void pickFolder(PluginCall call) {
    startActivityForResult(call, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), "picked");
  }

  @ActivityCallback
  private void picked(PluginCall call, ActivityResult result) {
    // Cancelling the picker returns no data, so the call is rejected instead of resolving without
    // a tree.
    Uri tree = result.getData() != null ? result.getData().getData() : null;
    if (tree == null) { call.reject("No folder picked"); return; }
    // Taking a persistable grant keeps the tree URI usable for recordings started later, including
    // after the app restarts.
    getContext().getContentResolver().takePersistableUriPermission(tree,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    JSObject r = new JSObject();
    r.put("tree", tree.toString());
    call.resolve(r);
  }

  private SharedPreferences scheduled() { return getContext().getSharedPreferences("welsaro_rec", Context.MODE_PRIVATE); }

  /** The alarm's broadcast to RecordAlarm for this id; extras don't tell pending intents apart. */
  private PendingIntent alarm(String id, Intent i) {
    // The request code comes from the id's hash, so each id gets its own PendingIntent.
    // FLAG_UPDATE_CURRENT lets a second schedule for the same id replace the extras, and
    // unschedule can match with a bare RecordAlarm intent.
    return PendingIntent.getBroadcast(getContext(), ("s_" + id).hashCode(), i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Stores the options under s_<id> and sets an alarm for `at` (ms since the epoch) that starts the recording through RecordAlarm. */
  @PluginMethod
  public void schedule(PluginCall call) {
    String id = call.getString("id");
    long at = call.getData().optLong("at");
    // The whole call data is stored, at included, so schedules hands back the options exactly as
    // they were given.
    scheduled().edit().putString("s_" + id, call.getData().toString()).apply();
    AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    PendingIntent pi = alarm(id, recordExtras(new Intent(getContext(), RecordAlarm.class), call));
    // From Android 12 on, exact alarms need the app to hold permission to schedule them; without
    // it the alarm is inexact and may fire after `at`. Both kinds wake the device at that
    // wall-clock time.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    call.resolve();
  }

  @PluginMethod
  public void schedules(PluginCall call) {
    JSArray all = new JSArray();
    for (Map.Entry<String, ?> e : scheduled().getAll().entrySet()) {
      try {
        // Only keys with the s_ prefix count, and a value that is not valid JSON is skipped
        // without notice.
        if (e.getKey().startsWith("s_")) all.put(new JSObject((String) e.getValue()));
      } catch (JSONException ignored) {}
    }
    JSObject r = new JSObject();
    r.put("schedules", all);
    call.resolve(r);
  }

  @PluginMethod
  public void unschedule(PluginCall call) {
    String id = call.getString("id");
    ((AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE)).cancel(alarm(id, new Intent(getContext(), RecordAlarm.class)));
    scheduled().edit().remove("s_" + id).apply();
    call.resolve();
  }
}
