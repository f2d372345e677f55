/*
 * Robolectric tests that open FullscreenVideoActivity the way VideoBridge does, against a local
 * HlsServer stream, and drive it with clicks, synthetic touches and direct calls to the seek bar's
 * listener. Tests wait with Playback helpers and, where the detector's wall-clock timing matters,
 * with Thread.sleep. Each test gets a new server, which tearDown closes before resetting Playback.
 */
package com.valrotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.media3.common.Player;

import app.player.ui.VideoPreviewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class FullscreenVideoActivityTest {
  private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
  private HlsServer server;
  private FullscreenVideoActivity activity;

  @Before
  public void setUp() throws Exception {
    server = new HlsServer();
  }

  @After
  public void tearDown() throws Exception {
    server.close();
    Playback.reset();
  }

  /** Opens the screen by the intent that VideoBridge.startFullscreen sends, and waits for playback. */
  private void open(boolean vertical, String spriteConfig) throws Exception {
    ((VideoBridgeModule) AppStartTest.module(app, "VideoBridge"))
        .startFullscreen(server.url("/hls/index.m3u8"), vertical, spriteConfig);
    // Idling runs what startFullscreen posted, so the started intent is recorded before it is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(app).getNextStartedActivity();
    // setup drives the activity through create, start and resume, so tick is already posted.
    activity = Robolectric.buildActivity(FullscreenVideoActivity.class, intent).setup().get();
    Playback.runUntil(() -> Playback.moviePlayer().isPlaying(), 10_000);
  }

  private MoviePlayer player() {
    return Playback.moviePlayer();
  }

  private <T extends View> T view(int id) {
    return activity.findViewById(id);
  }

  private void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are the same instant; the event goes to playerView, whose touch
    // listener feeds the activity's gesture detector.
    view(R.id.playerView).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** A slow drag (on the wall clock, which the detector reads), so that no fling is added. */
  private void drag(float fromX, float fromY, float toX, float toY) throws InterruptedException {
    touch(MotionEvent.ACTION_DOWN, fromX, fromY);
    Thread.sleep(100);
    touch(MotionEvent.ACTION_MOVE, toX, toY);
    touch(MotionEvent.ACTION_UP, toX, toY);
  }

  private int iconOf(int id) {
    // Robolectric records the resource id that a drawable was created from.
    return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void screenPlaysShowsItsStateAndBackCloses() throws Exception {
    open(true, null);
    assertEquals(R.drawable.ic_playing, iconOf(R.id.playPauseIcon));
    Playback.runFor(2_000);
    // Progress runs over 0..10000 of the 10 s stream, so more than 1_000 means more than a second
    // has played.
    assertTrue(((SeekBar) view(R.id.seekBar)).getProgress() > 1_000);

    view(R.id.playPauseIcon).performClick();
    Playback.runUntil(() -> !player().isPlaying(), 1_000);
    // The icon follows the play state reported to the activity's listener.
    assertEquals(R.drawable.ic_paused, iconOf(R.id.playPauseIcon));

    view(R.id.backButton).performClick();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void tapTogglesTheControlsAndDoubleTapPauses() throws Exception {
    open(true, null);
    touch(MotionEvent.ACTION_DOWN, 200, 200);
    touch(MotionEvent.ACTION_UP, 200, 200);
    Playback.runFor(600);
    // The controls start out shown, so the first tap hides the overlay.
    assertEquals(View.GONE, view(R.id.overlay).getVisibility());

    // The detector times taps on the wall clock: this one is no double tap.
    Thread.sleep(350);
    touch(MotionEvent.ACTION_DOWN, 200, 200);
    touch(MotionEvent.ACTION_UP, 200, 200);
    Playback.runFor(600);
    assertEquals(View.VISIBLE, view(R.id.overlay).getVisibility());

    // Two taps with no pause between them make a double tap, which toggles playback off.
    for (int i = 0; i < 2; i++) {
      touch(MotionEvent.ACTION_DOWN, 200, 200);
      touch(MotionEvent.ACTION_UP, 200, 200);
    }
    Playback.runUntil(() -> !player().isPlaying(), 1_000);
  }

  @Test
  public void edgeSwipeFromTheLeftCloses() throws Exception {
    open(true, null);
    // Starts 10 px from the left edge and moves 140 px right with only 10 px of vertical drift.
    drag(10, 200, 150, 210);
    assertTrue(activity.isFinishing());
  }

  @Test
  @Config(qualifiers = "land")
  public void landscapeDragsSeekSetBrightnessAndVolume() throws Exception {
    open(false, null);
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    float width = metrics.widthPixels;
    float height = metrics.heightPixels;

    // Pausing first keeps the position still, so the target computed next stays valid.
    player().toggle();
    Playback.runUntil(() -> !player().isPlaying(), 1_000);
    // A drag of 30% of the width seeks 30% of the 10 s stream (to a key frame a second).
    long target = player().getCurrentPosition() + 3_000;
    drag(width * 0.2f, height / 2, width * 0.5f, height / 2);
    Playback.runUntil(() -> player().getSeekState() == MoviePlayer.SeekState.IDLE, 5_000);
    assertEquals(target, player().getCurrentPosition(), 500);

    Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
    // A left-side drag up by half the height: from the system value 51/255 = 0.2, brightness rises
    // by 0.5 × 1.3 = 0.65 to 0.85.
    drag(width * 0.25f, height * 0.75f, width * 0.25f, height * 0.25f);
    float brightness = activity.getWindow().getAttributes().screenBrightness;
    assertEquals(0.2f + 0.5f * 1.3f, brightness, 0.01f);
    // The saved value must equal what the window shows.
    assertEquals(brightness, app.getSharedPreferences("VideoConfig", Context.MODE_PRIVATE).getFloat("last_brightness", -1f), 0f);

    AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    // A right-side drag up by a fifth of the height adds 0.2 × 1.3 of max to the start of 5; with
    // a max of 15 that is 5 + 3.9, which rounds to 9.
    drag(width * 0.75f, height * 0.5f, width * 0.75f, height * 0.3f);
    assertEquals(Math.round(5 + 0.2f * 1.3f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  @Test
  public void speedPanelSetsSpeedRateAndRepeat() throws Exception {
    open(true, null);
    view(R.id.speedButton).performClick();
    // Gives the panel time to appear before its visibility is checked.
    Playback.runFor(400);
    assertEquals(View.VISIBLE, view(R.id.speedPanel).getVisibility());
    view(R.id.speedOption150).performClick();
    assertEquals(1.5f, player().getPlaybackSpeed(), 0f);

    view(R.id.speedButton).performClick();
    ((Switch) view(R.id.repeatSwitch)).setChecked(true);
    assertEquals(Player.REPEAT_MODE_ONE, player().getPlayer().getRepeatMode());
    view(R.id.tertiaryButton).performClick();
    view(R.id.rateOption175).performClick();

    // A long press plays at the chosen rate, and release goes back to the chosen speed.
    touch(MotionEvent.ACTION_DOWN, 200, 200);
    // A touch held for 700 ms counts as a long press, which plays at the rate 1.75 while the
    // stored speed stays 1.5.
    Playback.runFor(700);
    assertEquals(1.75f, player().getPlaybackSpeed(), 0f);
    touch(MotionEvent.ACTION_UP, 200, 200);
    assertEquals(1.5f, player().getPlaybackSpeed(), 0f);
  }

  /** Drags the seek bar to 7 s and returns the preview image's offset in sheet pixels. */
  private float[] previewOffsetAt7s(float scale) {
    SeekBar seekBar = view(R.id.seekBar);
    SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
    // Calling the listener directly puts the player in seek mode, as a real touch would.
    listener.onStartTrackingTouch(seekBar);
    // setProgress reports fromUser false, which the activity ignores, so the loop calls
    // onProgressChanged with true itself.
    seekBar.setProgress(7_000);
    float[] values = new float[9];
    // The sprite sheet arrives in the background, so the loop keeps reporting progress and
    // stepping until the image matrix has an x translation, for up to 3_000 steps.
    for (int i = 0; i < 3_000 && values[Matrix.MTRANS_X] == 0; i++) {
      listener.onProgressChanged(seekBar, 7_000, true);
      ((ImageView) view(R.id.previewImage)).getImageMatrix().getValues(values);
      Playback.step();
    }
    assertEquals(View.VISIBLE, view(R.id.previewContainer).getVisibility());
    // The matrix moves the sheet left and up by the tile's position, so negating it and dividing
    // by scale gives sheet pixels.
    return new float[] {-values[Matrix.MTRANS_X] / scale, -values[Matrix.MTRANS_Y] / scale};
  }

  @Test
  public void seekBarDragShowsTheSpriteTileAndSettles() throws Exception {
    open(true, "{\"url\":\"" + server.url("/sprite.png") + "\",\"type\":\"GRID\",\"w\":100,\"h\":56,\"cols\":5,\"interval\":1}");
    float density = activity.getResources().getDisplayMetrics().density;
    // Tile 7 of a 5-column sheet: column 2, row 1.
    float[] offset = previewOffsetAt7s((int) (100 * density) / 100f);
    assertEquals(200f, offset[0], 0.5f);
    assertEquals(56f, offset[1], 0.5f);
    // Until the drag ends, the player stays in SEEK_MOVING.
    assertEquals(MoviePlayer.SeekState.SEEK_MOVING, player().getSeekState());

    // Releasing settles the seek and hides the preview at once.
    shadowOf((SeekBar) view(R.id.seekBar)).getOnSeekBarChangeListener().onStopTrackingTouch(view(R.id.seekBar));
    assertEquals(View.GONE, view(R.id.previewContainer).getVisibility());
    Playback.runUntil(() -> player().getSeekState() == MoviePlayer.SeekState.IDLE, 5_000);
    assertEquals(7_000, player().getCurrentPosition(), 500);
  }

  @Test
  public void seekBarDragWithVttFollowsTheDownloadedCue() throws Exception {
    open(true, "{\"url\":\"" + server.url("/sprite.png") + "\",\"type\":\"VTT\",\"vttUrl\":\"" + server.url("/thumbs.vtt") + "\"}");
    float density = activity.getResources().getDisplayMetrics().density;
    // 7 s lies in the second cue, xywh=100,0,100,56.
    float[] offset = previewOffsetAt7s((int) (100 * 1.8f * density) / 100f);
    assertEquals(100f, offset[0], 0.5f);
    assertEquals(0f, offset[1], 0.5f);
  }

  @Test
  public void aNewVttConfigDropsTheCuesOfTheEarlierDownload() throws Exception {
    // Works on an inflated layout and a bare VideoPreviewManager, with no activity.
    View root = LayoutInflater.from(app).inflate(R.layout.activity_fullscreen_video, null);
    VideoPreviewManager preview = new VideoPreviewManager(app);
    preview.bindViews(root);
    String config = "{\"url\":\"" + server.url("/sprite.png") + "\",\"type\":\"VTT\",\"vttUrl\":\"";
    // The server holds the first list under /slow/ until release; the second list gets a 404.
    preview.applyConfig(config + server.url("/slow/thumbs.vtt") + "\"}");
    preview.applyConfig(config + server.url("/missing/thumbs.vtt") + "\"}");
    // Lets the first download finish while the loop below watches.
    server.release();
    // The second list has no cues, so no tile may show while the first download ends.
    for (long end = System.currentTimeMillis() + 1_000; System.currentTimeMillis() < end; ) {
      preview.updateProgress(7_000, "00:10", "00:07");
      assertNotEquals(View.VISIBLE, root.findViewById(R.id.previewContainer).getVisibility());
      Playback.step();
    }
  }
}
