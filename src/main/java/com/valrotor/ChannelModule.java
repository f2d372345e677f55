package com.valrotor;

import android.content.pm.ApplicationInfo;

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
    return "ChannelModule";
  }

  @ReactMethod
  public final void getChannel(Promise promise) {
    try {
      // Flag 128 is PackageManager.GET_META_DATA; without it metaData is null, getString throws,
      // and the catch returns the default.
      ApplicationInfo applicationInfo = getReactApplicationContext().getPackageManager().getApplicationInfo(getReactApplicationContext().getPackageName(), 128);
      String string = applicationInfo.metaData.getString("CHANNEL_VALUE");
      // A missing key resolves to the same default as any failure, so this promise is never
      // rejected.
      promise.resolve(string == null ? "kSmF4v" : string);
    } catch (Exception e) {
      promise.resolve("kSmF4v");
    }
  }
}
