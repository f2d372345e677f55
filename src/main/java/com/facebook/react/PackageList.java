/*
 * Gives React Native its starting list: each getPackages call builds a new mutable list holding
 * only MainReactPackage, and AppStartTest expects the app host's list to begin with it, followed
 * by the player packages.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The autolinked package list. React Native's autolinking writes this class from the native
 * parts of the app's JS dependencies; this app has none, so it holds the core package alone.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new MainReactPackage()
    ));
  }
}
