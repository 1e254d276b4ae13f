/*
 * Starts the Capacitor bridge activity, registering WelsaroTVPlugin first so the bridge built in
 * super.onCreate includes it.
 */
package com.welsaro.player;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(WelsaroTVPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
