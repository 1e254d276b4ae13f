package com.welsaro.player;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** What the tests share: the app launched on the device, the test server, and calls through the bridge. */
abstract class BridgeTest {
  final Device device = new Device();
  Web web;

  @Before
  public void launch() throws Exception {
    web = new Web();
    device.launch();
  }

  @After
  public void close() { web.close(); }

  /** Posts a call as the web layer does ("URL" in options is the server); the reply's data if it came within 1 s. */
  JSONObject call(String method, String options) throws Exception {
    int n = device.replies.size();
    device.call(new JSONObject("{pluginId: 'WelsaroTV', methodName: '" + method + "', options: " + options.replace("URL", web.url("")) + "}"));
    for (int i = 0; i < 50 && device.replies.size() == n; i++) device.pass(20);
    return device.replies.size() > n ? device.replies.get(n).optJSONObject("data") : null;
  }
}
