/*
 * Holds the helpers that reach the MoviePlayer singleton. step advances its playback looper and
 * the main looper, and runUntil and runFor repeat step against fake-time limits. reset clears the
 * singleton's static state after each test, and States records listener callbacks for assertions.
 * Everything goes through moviePlayer, so a test and the player under test share one instance
 * until reset.
 */
package com.valrotor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Drives the shared MoviePlayer on Robolectric's fake clock, and clears it between tests. */
final class Playback {
  private Playback() {}

  static MoviePlayer moviePlayer() {
    return MoviePlayer.Companion.getInstance(RuntimeEnvironment.getApplication());
  }

  /** Runs the playback and main loopers, 10 ms of fake time a step, until done holds. */
  static void runUntil(BooleanSupplier done, long fakeMs) {
    // Limits are in fake time, so a condition that never holds fails after fakeMs of simulated
    // time, not real time.
    long end = SystemClock.uptimeMillis() + fakeMs;
    while (!done.getAsBoolean()) {
      if (SystemClock.uptimeMillis() > end) {
        throw new AssertionError("not reached within " + fakeMs + " ms");
      }
      step();
    }
  }

  static void runFor(long fakeMs) {
    long end = SystemClock.uptimeMillis() + fakeMs;
    // The extra 10 ms is one step of slack, so the final step that reaches end is not taken for a
    // timeout.
    runUntil(() -> SystemClock.uptimeMillis() >= end, fakeMs + 10);
  }

  static void step() {
    ExoPlayer player = moviePlayer().getPlayer();
    if (player != null) {
      // The playback looper is separate from the main looper, so it must be idled on its own to
      // run the player's internal queued work.
      shadowOf(player.getPlaybackLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    try {
      // A real millisecond lets work on other real threads progress between fake steps.
      Thread.sleep(1);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** Releases the shared player and cache, which outlive a test in Robolectric's sandbox. */
  static void reset() throws ReflectiveOperationException {
    Field instance = MoviePlayer.class.getDeclaredField("instance");
    instance.setAccessible(true);
    MoviePlayer moviePlayer = (MoviePlayer) instance.get(null);
    // The player is released before its field is cleared, so the next test's fresh instance does
    // not run alongside the old one.
    if (moviePlayer != null && moviePlayer.getPlayer() != null) {
      moviePlayer.getPlayer().release();
    }
    instance.set(null, null);
    Field cache = MoviePlayer.class.getDeclaredField("cache");
    cache.setAccessible(true);
    // A SimpleCache holds a lock on its folder, so it must be released before another instance can
    // open that folder.
    if (cache.get(null) != null) {
      ((SimpleCache) cache.get(null)).release();
    }
    cache.set(null, null);
  }

  /** Records each state the player reports, with the fake time, and each error. */
  static final class States implements MoviePlayer.Listener {
    final List<MoviePlayer.PlayState> states = new ArrayList<>();
    final List<Long> times = new ArrayList<>();
    final List<String> errors = new ArrayList<>();

    MoviePlayer.PlayState last() {
      // An empty history reads as IDLE, so a wait for any other state keeps stepping until the
      // first callback.
      return states.isEmpty() ? MoviePlayer.PlayState.IDLE : states.get(states.size() - 1);
    }

    @Override
    public void onVideoSize(int width, int height) {}

    @Override
    public void onSeekStateChanged(MoviePlayer.SeekState oldState, MoviePlayer.SeekState newState, long positionMs) {}

    @Override
    public void onPlayStateChanged(MoviePlayer.PlayState oldState, MoviePlayer.PlayState newState, boolean isBuffering) {
      // times stays index-aligned with states.
      states.add(newState);
      times.add(SystemClock.uptimeMillis());
    }

    @Override
    public void onError(String errorMsg) {
      errors.add(errorMsg);
    }
  }
}
