package com.welsaro.player;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/** Stand-in for a removable SD card: a second external storage folder, listed after the primary one. */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ShadowSdCard extends ShadowContextImpl {
  @Implementation
  @Override
  protected File[] getExternalFilesDirs(String type) {
    File card = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").toFile();
    String files = "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files/";
    return new File[] {getExternalFilesDir(type), new File(card, files + type)};
  }
}
