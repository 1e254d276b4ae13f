package com.welsaro.player;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The web layer's way to the native parts: the full-screen player. */
@CapacitorPlugin(name = "WelsaroTV")
public class WelsaroTVPlugin extends Plugin {

  private static String[] strings(JSArray a) {
    if (a == null) return null;
    String[] s = new String[a.length()];
    for (int i = 0; i < s.length; i++) s[i] = a.optString(i);
    return s;
  }

  /** Opens NativePlayerActivity; resolves with {index, position, error} when it closes. */
  @PluginMethod
  public void play(PluginCall call) {
    JSObject alts = call.getObject("alts");
    Intent i = new Intent(getContext(), NativePlayerActivity.class)
        .putExtra("urls", strings(call.getArray("urls")))
        .putExtra("titles", strings(call.getArray("titles")))
        .putExtra("index", call.getInt("index", 0))
        .putExtra("live", call.getBoolean("live", true))
        .putExtra("startAt", call.getData().optLong("startAt"))
        .putExtra("alts", alts != null ? alts.toString() : null);
    startActivityForResult(call, i, "played");
  }

  @ActivityCallback
  private void played(PluginCall call, ActivityResult result) {
    Intent d = result.getData() != null ? result.getData() : new Intent();
    JSObject r = new JSObject();
    r.put("index", d.getIntExtra("index", 0));
    r.put("position", d.getLongExtra("position", 0));
    r.put("error", d.getBooleanExtra("error", true));
    call.resolve(r);
  }
}
