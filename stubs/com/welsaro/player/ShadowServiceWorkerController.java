package com.welsaro.player;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the WebView's service-worker controller, which Robolectric lacks: it keeps the client it is given. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  static ServiceWorkerClient client;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
      @Override public void setServiceWorkerClient(ServiceWorkerClient c) { client = c; }
    };
  }
}
