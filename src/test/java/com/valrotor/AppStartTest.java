/*
 * Robolectric checks of app start-up: the host's package list and its modules, saved brightness in
 * MainActivity, the channel module, and VideoBridge's prefetch and fullscreen launch. packages and
 * module reach the host's package list by reflection, and FullscreenVideoActivityTest reuses
 * module. tearDown resets Playback after every test, so no player carries over.
 */
package com.valrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;

import androidx.media3.common.Player;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlags;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.shell.MainReactPackage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  /**
   * The application Robolectric creates for the test, cast to MainApplication so that its host can
   * be read.
   */
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

  @After
  public void tearDown() throws Exception {
    Playback.reset();
  }

  /** The app's package list, as its React Native host gives it to React Native. */
  @SuppressWarnings("unchecked")
  static List<ReactPackage> packages(MainApplication app) throws ReflectiveOperationException {
    // getPackages is protected on ReactNativeHost, hence the reflection; invoking it on the app's
    // host runs the app's override.
    Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
    getPackages.setAccessible(true);
    return (List<ReactPackage>) getPackages.invoke(app.getReactNativeHost());
  }

  /** A native module by its JS name, from the packages of the app's host. */
  static NativeModule module(MainApplication app, String name) throws ReflectiveOperationException {
    // A new context per call, so each lookup returns a new module instance.
    BridgeReactContext context = new BridgeReactContext(app);
    for (ReactPackage reactPackage : packages(app)) {
      // The core package makes its modules lazily, by getModule.
      if (reactPackage instanceof BaseReactPackage) {
        continue;
      }
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (module.getName().equals(name)) {
          return module;
        }
      }
    }
    throw new AssertionError("no module " + name);
  }

  @Test
  public void applicationStartsWithThePlayerPackages() throws Exception {
    // ShadowSoLoader counts SoLoader init calls, and start-up must have made at least one.
    assertTrue(ShadowSoLoader.initCalls > 0);
    List<ReactPackage> packages = packages(app);
    assertTrue(packages.get(0) instanceof MainReactPackage);
    List<String> names = new ArrayList<>();
    // Skips the core package at index 0 and collects the rest in list order, so the assertion
    // fixes both which modules exist and their order.
    for (ReactPackage reactPackage : packages.subList(1, packages.size())) {
      for (NativeModule module : reactPackage.createNativeModules(new BridgeReactContext(app))) {
        names.add(module.getName());
      }
    }
    assertEquals(List.of("VideoBridge", "ChannelModule"), names);
  }

  @Test
  public void mainActivityAppliesTheSavedBrightnessOnResume() {
    // Feature flags are set up for this test only and reset in finally, so other tests start from
    // the defaults.
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    try {
      MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
      // With nothing saved, the window keeps BRIGHTNESS_OVERRIDE_NONE.
      assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, fresh.getWindow().getAttributes().screenBrightness, 0f);

      // commit rather than apply, so the value is written before the next activity is built.
      app.getSharedPreferences("VideoConfig", Context.MODE_PRIVATE).edit().putFloat("last_brightness", 0.3f).commit();
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0f);
    } finally {
      ReactNativeFeatureFlags.dangerouslyReset();
    }
  }

  /**
   * Returns whatever getChannel resolved before it returned, or null if it resolved later; a
   * rejection fails the test.
   */
  private static String channel(ChannelModule module) {
    String[] resolved = new String[1];
    module.getChannel(new PromiseImpl(args -> resolved[0] = (String) args[0], args -> {
      throw new AssertionError("rejected");
    }));
    return resolved[0];
  }

  @Test
  public void getChannelResolvesTheManifestValueElseTheDefault() throws Exception {
    ChannelModule module = (ChannelModule) module(app, "ChannelModule");
    // With no CHANNEL_VALUE meta-data, the module resolves its default.
    assertEquals("kSmF4v", channel(module));

    Bundle metaData = new Bundle();
    metaData.putString("CHANNEL_VALUE", "store7");
    // The same module instance then reports the new value, so it reads the meta-data on every call
    // rather than once.
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    assertEquals("store7", channel(module));
  }

  @Test
  public void prefetchLoadsTheSharedPlayerWithoutPlaying() throws Exception {
    VideoBridgeModule bridge = (VideoBridgeModule) module(app, "VideoBridge");
    // A blank URL creates no player; idling the main looper runs whatever prefetch posted there
    // before the check.
    bridge.prefetch(" ");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(Playback.moviePlayer().getPlayer());

    bridge.prefetch("http://127.0.0.1:9/a.m3u8");
    shadowOf(Looper.getMainLooper()).idle();
    Player player = Playback.moviePlayer().getPlayer();
    // The player holds the URL, is buffering and has playWhenReady false: prefetch prepares the
    // stream but does not play it.
    assertEquals("http://127.0.0.1:9/a.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
    assertEquals(Player.STATE_BUFFERING, player.getPlaybackState());
    assertFalse(player.getPlayWhenReady());
  }

  @Test
  public void startFullscreenOpensThePlayerScreen() throws Exception {
    VideoBridgeModule bridge = (VideoBridgeModule) module(app, "VideoBridge");
    // An empty URL starts no activity.
    bridge.startFullscreen("", true, "{}");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedActivity());

    bridge.startFullscreen("http://127.0.0.1:9/a.m3u8", true, "{}");
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(app).getNextStartedActivity();
    assertEquals(FullscreenVideoActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals("http://127.0.0.1:9/a.m3u8", intent.getStringExtra("VIDEO_URL"));
    assertTrue(intent.getBooleanExtra("IS_VERTICAL", false));
    assertEquals("{}", intent.getStringExtra("SPRITE_CONFIG"));
    // NEW_TASK is required for starting an activity from a context that is not an Activity.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    // Opening the screen also loads the URL into the shared player.
    assertEquals("http://127.0.0.1:9/a.m3u8", Playback.moviePlayer().getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
  }
}
