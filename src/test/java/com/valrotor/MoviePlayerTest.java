/*
 * Exercises the shared MoviePlayer against a local HlsServer on Robolectric's fake clock. Each
 * test preloads a playlist path, steps the loopers through Playback until the States listener
 * reports a target state, then checks states, positions, errors or cache keys. setUp attaches one
 * PlayerView with the listener before any test acts. tearDown closes the server and releases the
 * shared player and cache, so each test starts from a fresh instance. The path prefix picks the
 * server's behaviour: /hls is a ten-segment, ten-second stream, while /missing, /bad and /slow
 * fail or stall in the ways the tests assert.
 */
package com.valrotor;

import static com.valrotor.MoviePlayer.PlayState.BUFFERING;
import static com.valrotor.MoviePlayer.PlayState.ENDED;
import static com.valrotor.MoviePlayer.PlayState.ERROR;
import static com.valrotor.MoviePlayer.PlayState.PAUSED;
import static com.valrotor.MoviePlayer.PlayState.PLAYING;
import static com.valrotor.MoviePlayer.PlayState.PREPARING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {
  private HlsServer server;
  private MoviePlayer player;
  private PlayerView view;
  /**
   * JUnit makes a new test instance per test, so this listener's lists start empty each time, and
   * it is the one attached in setUp.
   */
  private final Playback.States listener = new Playback.States();

  @Before
  public void setUp() throws Exception {
    server = new HlsServer();
    player = Playback.moviePlayer();
    view = new PlayerView(RuntimeEnvironment.getApplication());
    // Attached before any preload so the listener sees the very first PREPARING state.
    player.attachView(view, listener);
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    Playback.reset();
  }

  @Test
  public void preloadThenStartPlaysToTheEndThroughTheCache() throws Exception {
    player.preload(server.url("/hls/index.m3u8?token=1"));
    // PREPARING is already recorded before any looper has run, so preload reports it
    // synchronously.
    assertEquals(PREPARING, listener.states.get(0));
    // Preloading alone stops at PAUSED: the stream is prepared but not played.
    Playback.runUntil(() -> listener.last() == PAUSED, 10_000);
    assertFalse(player.isPlaying());

    player.start();
    Playback.runUntil(() -> listener.last() == PLAYING, 1_000);
    assertTrue(player.isPlaying());
    long before = player.getCurrentPosition();
    Playback.runFor(2_000);
    // Two fake seconds must advance the position by more than one second, which shows the fake
    // clock really drives playback.
    assertTrue(player.getCurrentPosition() > before + 1_000);
    Playback.runUntil(() -> listener.last() == ENDED, 20_000);
    assertFalse(player.isPlaying());
    // The stream is 10000 ms long, checked within 100 ms.
    assertEquals(10_000, player.getDuration(), 100);

    // After playback, each segment is a cache key under its plain URL, without the playlist's
    // token, while no playlist key is stored.
    Set<String> keys = MoviePlayer.Companion.getCache(RuntimeEnvironment.getApplication()).getKeys();
    for (int i = 0; i < 10; i++) {
      assertTrue(keys.toString(), keys.contains(server.url("/hls/seg0" + i + ".ts")));
    }
    assertTrue(keys.stream().noneMatch(key -> key.contains("m3u8")));
  }

  @Test
  public void networkFailureIsRetriedAfterOneFourNineSecondsFromWhereItFailedThenErrors() {
    player.preload(server.url("/missing/index.m3u8"));
    List<Long> retryDelays = new ArrayList<>();
    List<Long> failedAt = new ArrayList<>();
    // This is a one-element array so the anonymous listener can write to it, and -1 means no error
    // is waiting for a retry.
    long[] errorTime = {-1};
    player.getPlayer().addListener(new Player.Listener() {
      @Override
      public void onPlayerError(PlaybackException error) {
        errorTime[0] = SystemClock.uptimeMillis();
        failedAt.add(player.getCurrentPosition());
      }

      @Override
      public void onPlaybackStateChanged(int state) {
        // The first BUFFERING after an error marks a retry, and its gap from the error is the
        // delay. Resetting to -1 counts only one retry per error.
        if (state == Player.STATE_BUFFERING && errorTime[0] >= 0) {
          retryDelays.add(SystemClock.uptimeMillis() - errorTime[0]);
          errorTime[0] = -1;
        }
      }
    });

    // Seeking to 6000 ms before anything loads makes every failure happen at that position.
    player.seekAndSettle(6_000);
    Playback.runUntil(() -> listener.last() == ERROR, 60_000);

    // The retries come 1, 4 and 9 seconds after each failure, which is the square of the attempt
    // number. After the third retry the next failure ends in ERROR.
    assertEquals(List.of(1_000L, 4_000L, 9_000L), retryDelays);
    // There are four failures, the first plus one per retry, all at 6000 ms, so each retry resumes
    // from where loading failed.
    assertEquals(List.of(6_000L, 6_000L, 6_000L, 6_000L), failedAt);
    assertEquals(1, listener.errors.size());
    // 2004 is Media3's bad-HTTP-status I/O code. Only one error reaches the listener, even though
    // the player raised four.
    assertTrue(listener.errors.get(0), listener.errors.get(0).contains("(2004)"));
  }

  @Test
  public void closedPortGivesConnectionErrorAfterRetries() throws Exception {
    int port;
    // Binding port 0 picks a free port, and closing the socket at once leaves nothing listening
    // there, so connections are refused.
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    player.preload("http://127.0.0.1:" + port + "/index.m3u8");
    // The wide fake-time limit leaves room for the retries before the final error.
    Playback.runUntil(() -> listener.last() == ERROR, 120_000);
    assertEquals(1, listener.errors.size());
    // 2001 is Media3's network-connection-failed code.
    assertTrue(listener.errors.get(0), listener.errors.get(0).contains("(2001)"));
  }

  @Test
  public void malformedPlaylistErrorsAtOnceAndAPreloadLoadsItAgain() {
    String bad = server.url("/bad/index.m3u8");
    player.preload(bad);
    Playback.runUntil(() -> listener.last() == ERROR, 2_000);
    // A malformed playlist goes straight from BUFFERING to ERROR, with no retry delay.
    assertEquals(List.of(PREPARING, BUFFERING, ERROR), listener.states.subList(0, 3));
    // 3002 is Media3's malformed-manifest parsing code.
    assertTrue(listener.errors.get(0), listener.errors.get(0).contains("(3002)"));

    int before = listener.states.size();
    // Preloading the same address again after an error must restart loading, reporting PREPARING
    // at once.
    player.preload(bad);
    assertEquals(PREPARING, listener.states.get(before));
    Playback.runUntil(() -> listener.errors.size() == 2, 2_000);
    assertEquals(ERROR, listener.last());

    before = listener.states.size();
    // A good address afterwards still prepares to PAUSED, so an error leaves the player reusable.
    player.preload(server.url("/hls/index.m3u8"));
    assertEquals(PREPARING, listener.states.get(before));
    Playback.runUntil(() -> listener.last() == PAUSED, 10_000);
  }

  @Test
  public void aScreenDetachingAfterTheNextOneAttachedLeavesTheNextListener() {
    Playback.States next = new Playback.States();
    player.attachView(new PlayerView(RuntimeEnvironment.getApplication()), next);
    // Detaching the older view after the newer one attached must keep the newer listener, so the
    // preload's states reach next.
    player.detachView(view);
    player.preload(server.url("/hls/index.m3u8"));
    Playback.runUntil(() -> next.last() == PAUSED, 10_000);
  }

  @Test
  public void checkStallEntersBufferingOnAShortBufferAndLeavesOnceLoaded() {
    player.preload(server.url("/slow/index.m3u8"));
    player.start();
    Playback.runUntil(() -> listener.last() == PLAYING, 10_000);
    // Segments 0-2 are loaded and 3 is held: the lead drops below 2.5 s.
    Playback.runUntil(() -> player.getBufferedPosition() - player.getCurrentPosition() < 2_000, 5_000);
    // The lead of buffered over current position is now under 2000 ms. The first two checks leave
    // PLAYING, and only the third reports BUFFERING.
    player.checkStall();
    player.checkStall();
    assertEquals(PLAYING, listener.last());
    player.checkStall();
    assertEquals(BUFFERING, listener.last());

    // Releasing the held segment lets loading continue. checkStall runs on every step so the
    // refilled buffer is noticed and PLAYING is reported again.
    server.release();
    Playback.runUntil(() -> {
      player.checkStall();
      return listener.last() == PLAYING;
    }, 5_000);
  }

  @Test
  public void seekingReportsSeekingWithoutMovingUntilSettled() {
    player.preload(server.url("/hls/index.m3u8"));
    Playback.runUntil(() -> listener.last() == PAUSED, 10_000);

    // beginSeek followed by seekTo only reports SEEKING with seek state SEEK_MOVING, and the
    // position stays at 0 even after 500 ms.
    player.beginSeek();
    player.seekTo(6_000);
    assertEquals(MoviePlayer.PlayState.SEEKING, listener.last());
    assertEquals(MoviePlayer.SeekState.SEEK_MOVING, player.getSeekState());
    Playback.runFor(500);
    assertEquals(0, player.getCurrentPosition());

    // seekAndSettle completes the seek: play state returns to PAUSED, seek state to IDLE, and the
    // position becomes 6000 ms.
    player.seekAndSettle(6_000);
    Playback.runUntil(() -> listener.last() == PAUSED, 5_000);
    assertEquals(MoviePlayer.SeekState.IDLE, player.getSeekState());
    assertEquals(6_000, player.getCurrentPosition());
  }
}
