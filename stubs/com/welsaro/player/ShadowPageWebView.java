package com.welsaro.player;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;

/** Stand-in for the web page: keeps every script that the bridge sends to it, in order. */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
  static final List<String> SCRIPTS = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    SCRIPTS.add(script);
    super.evaluateJavascript(script, callback);
  }

  @Resetter
  public static void reset() {
    SCRIPTS.clear();
    ShadowWebView.reset();
  }
}
