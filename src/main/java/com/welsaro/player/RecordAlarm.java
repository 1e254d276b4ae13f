/*
 * Receives a broadcast and starts RecordService in the foreground with the same extras, then
 * deletes the "s_" + id key from the "welsaro_rec" preferences; exceptions in either step are
 * swallowed separately.
 */
package com.welsaro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

public class RecordAlarm extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent in) {
    Intent s = new Intent(ctx, RecordService.class);
    if (in.getExtras() != null) s.putExtras(in.getExtras());
    try { ContextCompat.startForegroundService(ctx, s); } catch (Exception e) {}
    try {
      ctx.getSharedPreferences("welsaro_rec", Context.MODE_PRIVATE).edit().remove("s_" + in.getStringExtra("id")).apply();
    } catch (Exception e) {}
  }
}
