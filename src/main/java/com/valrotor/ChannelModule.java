/*
 * Exposes one promise-based call to JavaScript that reads the CHANNEL_VALUE entry from the app's
 * manifest metadata. If the entry is absent or the lookup fails, the promise resolves a fixed
 * fallback string.
 */
package com.valrotor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class ChannelModule extends ReactContextBaseJavaModule {
  public ChannelModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript finds the module under this name.
    return "ChannelModule";
  }

  @ReactMethod
  public final void getChannel(Promise promise) {
    try {
      // Without GET_META_DATA metaData is null, getString throws, and the catch returns the
      // default.
      ApplicationInfo applicationInfo = getReactApplicationContext().getPackageManager().getApplicationInfo(getReactApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
      String channel = applicationInfo.metaData.getString("CHANNEL_VALUE");
      // The promise is never rejected: a null value and any exception both resolve the same
      // fallback.
      promise.resolve(channel == null ? "kSmF4v" : channel);
    } catch (Exception e) {
      promise.resolve("kSmF4v");
    }
  }
}
