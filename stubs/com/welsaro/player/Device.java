package com.welsaro.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start, and the device's part in it (Robolectric is the device here): launches MainActivity,
 * then runs the calls file named by -Dcalls, item by item: a call posted to the bridge as the web
 * layer posts it ({"pluginId":…,"methodName":…,"options":{…}}), a remote key on the screen in front
 * ({"key":"KEYCODE_CHANNEL_UP"}) or time passing ({"wait":3000}, ms). It prints each reply that the
 * bridge sends to the page and, when they change, the activity in front and the player's label.
 * Like a device, it creates and resumes the activity that the app starts for result and hands its
 * result back when it finishes, answers the folder picker with DocumentsStub's folder, hands each
 * service start to a created RecordService, fires the alarms that fall due, and has the MediaStore
 * and an SD card (stubs/).
 * Run: mvn -q test -Dtest=Device -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
  ActivityController<MainActivity> main;
  ActivityController<? extends Activity> started;
  ServiceController<RecordService> service;
  final Application app = RuntimeEnvironment.getApplication();
  int requestCode, callbacks, seen, starts;
  String shown = "";
  final List<JSONObject> replies = new ArrayList<>();

  @Test
  public void start() throws Exception {
    launch();
    JSONArray items = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.getJSONObject(i);
      if (o.has("wait")) pass(o.getLong("wait"));
      else if (o.has("key")) key(KeyEvent.keyCodeFromString(o.getString("key")));
      else call(o);
      pass(100);
    }
  }

  void launch() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    ProviderInfo documents = new ProviderInfo();
    documents.authority = DocumentsStub.AUTHORITY;
    documents.exported = documents.grantUriPermissions = true;
    documents.readPermission = documents.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
    Robolectric.buildContentProvider(DocumentsStub.class).create(documents);
    ResolveInfo listed = new ResolveInfo();
    listed.providerInfo = documents;
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), listed);
    main = Robolectric.buildActivity(MainActivity.class).setup();
    pass(100);
  }

  /** Posts a call as the web layer does; the reply comes later, through pass(). */
  void call(JSONObject o) throws Exception {
    o.put("type", "message").put("callbackId", String.valueOf(++callbacks));
    ShadowWebView web = shadowOf(main.get().getBridge().getWebView());
    ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(o.toString());
  }

  void key(int code) {
    front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  Activity front() { return started != null ? started.get() : main.get(); }

  /** The player's label, or null when it is hidden or another activity is in front. */
  String label() {
    if (!(front() instanceof NativePlayerActivity)) return null;
    ViewGroup root = (ViewGroup) ((ViewGroup) front().findViewById(android.R.id.content)).getChildAt(0);
    TextView t = root == null ? null : (TextView) root.getChildAt(1);
    return t != null && t.isShown() ? t.getText().toString() : null;
  }

  /** Lets time pass in steps of 20 ms, on the device's clocks and the real one alike. */
  void pass(long ms) throws Exception {
    for (long t = 0; t < ms; t += 20) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      Thread.sleep(20);
      device();
    }
  }

  private void device() throws Exception {
    ShadowActivity.IntentForResult next = shadowOf(main.get()).getNextStartedActivityForResult();
    if (next != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(next.intent.getAction())) {
      shadowOf(main.get()).callOnActivityResult(next.requestCode, Activity.RESULT_OK, new Intent().setData(DocumentsStub.TREE));
    } else if (next != null) {
      requestCode = next.requestCode;
      main.pause().stop();
      started = Robolectric.buildActivity(Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class), next.intent).setup();
    }
    if (started != null && started.get().isFinishing()) {
      ShadowActivity done = shadowOf(started.get());
      started.pause().stop().destroy();
      started = null;
      shadowOf(main.get()).callOnActivityResult(requestCode, done.getResultCode(), done.getResultIntent());
      main.restart().resume();
    }
    ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
      if (a.getTriggerAtMs() <= System.currentTimeMillis()) alarms.fireAlarm(a);
    }
    for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(RecordService.class, s).create();
      service.withIntent(s).startCommand(0, ++starts);
    }
    if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
      service.destroy();
      service = null;
    }
    while (seen < ShadowPageWebView.SCRIPTS.size()) {
      String js = ShadowPageWebView.SCRIPTS.get(seen++);
      if (!js.startsWith("window.Capacitor.fromNative(")) continue;
      JSONObject r = new JSONObject(js.substring(28, js.length() - 1));
      replies.add(r);
      System.out.println("reply " + r.optString("callbackId") + ": " + (r.has("error") ? r.opt("error") : r.opt("data")));
    }
    String now = front().getClass().getSimpleName() + (label() != null ? " | " + label() : "");
    if (!now.equals(shown)) System.out.println(shown = now);
  }
}
