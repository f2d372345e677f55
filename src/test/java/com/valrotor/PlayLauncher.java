/*
 * Runs the real app and its fullscreen screen under Robolectric for the address in the url
 * property, stepping fake time until playback ends or fails and printing progress. launch builds
 * MainActivity and calls the VideoBridge module's prefetch and then startFullscreen. It then
 * builds FullscreenVideoActivity from the intent that call started. After each step, report reads
 * the shared player's private playState field by reflection and prints what changed.
 */
package com.valrotor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its Android host here, and does what its JS side does: asks
 * VideoBridge to prefetch and then open an address full-screen, and plays it to the end,
 * printing the player's states, position and duration. Not part of the test suite:
 * mvn -q test -Dtest=PlayLauncher -Durl=ADDRESS [-Dsprite=CONFIG]
 */
@RunWith(RobolectricTestRunner.class)
public class PlayLauncher {
  /**
   * This is the same shared instance the bridge and screen use, so its state reflects what they
   * do.
   */
  private final MoviePlayer player = Playback.moviePlayer();
  /**
   * The fake-clock start, from which the printed elapsed seconds are measured.
   */
  private final long start = SystemClock.uptimeMillis();
  private Field playState;
  private Object shown;
  private long shownSecond = -1;

  @Test
  public void launch() throws Exception {
    String url = System.getProperty("url");
    playState = MoviePlayer.class.getDeclaredField("playState");
    playState.setAccessible(true);
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    Robolectric.buildActivity(MainActivity.class).setup();

    VideoBridgeModule bridge = (VideoBridgeModule) AppStartTest.module(app, "VideoBridge");
    bridge.prefetch(url);
    // Idling the main looper runs the work the bridge posted.
    shadowOf(Looper.getMainLooper()).idle();
    report();
    bridge.startFullscreen(url, false, System.getProperty("sprite"));
    shadowOf(Looper.getMainLooper()).idle();
    // Robolectric records started activities without launching them, so the screen is built here
    // from the captured intent.
    Intent intent = shadowOf(app).getNextStartedActivity();
    FullscreenVideoActivity screen = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup().get();
    report();
    // There is no time limit: the loop runs until ENDED or ERROR has been printed.
    while (shown != MoviePlayer.PlayState.ENDED && shown != MoviePlayer.PlayState.ERROR) {
      Playback.step();
      report();
    }
    if (shown == MoviePlayer.PlayState.ERROR) {
      // On error, this prints the message the screen shows in its subtitle text.
      System.out.println(((TextView) screen.findViewById(R.id.subtitleText)).getText());
    }
  }

  /** Prints the state when it changes, and the position each second. */
  private void report() throws ReflectiveOperationException {
    Object state = playState.get(player);
    long second = player.getCurrentPosition() / 1000;
    // Prints on a new state or when the position enters a new whole second. The first call always
    // prints, because shown starts null and shownSecond starts at -1.
    if (state != shown || second != shownSecond) {
      System.out.printf("%8.2f s  %-9s position %6d ms of %6d ms%n",
          (SystemClock.uptimeMillis() - start) / 1000.0, state, player.getCurrentPosition(), player.getDuration());
      shown = state;
      shownSecond = second;
    }
  }
}
