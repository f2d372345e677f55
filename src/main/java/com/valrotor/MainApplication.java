/*
 * Sets up the React Native runtime for the app. The host loads the index bundle with developer
 * support off, Hermes on and the new architecture off. It also registers the autolinked packages
 * plus two player packages. onCreate initialises SoLoader with the merged native library mapping
 * at startup.
 */
package com.valrotor;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import player.PlayerPackage;
import player.PlayerSupportPackage;

import kotlin.collections.CollectionsKt;

public final class MainApplication extends Application implements ReactApplication {


  /**
   * One host is created with the application, and getReactNativeHost returns that same instance
   * each time.
   */
  private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {

      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      ArrayList<ReactPackage> autolinkedPackages = new PackageList(this).getPackages();
      // The autolinked list is copied into a mutable list, and the two player packages are
      // appended after it.
      List<ReactPackage> packages = CollectionsKt.toMutableList(autolinkedPackages);
      packages.add(new PlayerPackage());
      packages.add(new PlayerSupportPackage());
      return packages;
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    // This field is never assigned, so isNewArchEnabled returns false.
    private boolean newArchEnabled;
    private final boolean hermesEnabled = true;

    @Override
    protected boolean isNewArchEnabled() {

      return newArchEnabled;
    }

    @Override
    protected Boolean isHermesEnabled() {

      return hermesEnabled;
    }
  };

  @Override
  public ReactHost getReactHost() {
    // The default React host is built from the same ReactNativeHost that holds the package list
    // and flags.
    return DefaultReactHost.getDefaultReactHost(getApplicationContext(), getReactNativeHost());
  }

  @Override
  public ReactNativeHost getReactNativeHost() {
    return reactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    try {
      SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
    } catch (IOException e) {
      // A failure to load the mapping is rethrown unchecked, so the app stops at startup instead
      // of running without native libraries.
      throw new RuntimeException(e);
    }
  }
}
