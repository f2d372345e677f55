/*
 * Plays the shared MoviePlayer fullscreen. onCreate reads orientation, URL and sprite config from
 * the intent, wires the controls, seek bar and gesture detector to the player, then preloads,
 * attaches and starts it. Seek-bar drags and drag gestures follow one order: beginSeek, repeated
 * seekTo while moving, then seekAndSettle on release. While the screen is resumed, tick polls the
 * player four times a second. Fields keep the chosen speed, the long-press rate, and the
 * brightness and volume taken at each touch-down.
 */
package com.valrotor

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.player.ui.DrawableIds
import app.player.ui.GestureDetector
import app.player.ui.GestureListener
import app.player.ui.PlayerControlsView
import app.player.ui.VideoPreviewManager
import kotlin.math.roundToInt

/**
 * 全屏播放页：把共享的 MoviePlayer 接到 PlayerView，并连接控制层、手势和进度预览
 */
class FullscreenVideoActivity : Activity() {

    private lateinit var player: MoviePlayer
    private lateinit var playerView: PlayerView
    private lateinit var controls: PlayerControlsView
    private lateinit var preview: VideoPreviewManager
    private lateinit var gestureDetector: GestureDetector
    private lateinit var audioManager: AudioManager

    private val handler = Handler(Looper.getMainLooper())

    // 用户选择的播放速度，长按倍速松开后恢复为它
    private var speed = 1f
    // 长按倍速
    private var rate = 2f
    // 手势开始时的亮度和音量
    private var startBrightness = 0f
    private var startVolume = 0

    /**
     * Posted in onResume and removed in onPause. It skips the seek bar update while a seek is
     * under way, so the player's lagging position does not pull the thumb back from where the user
     * drags it.
     */
    private val tick = object : Runnable {
        override fun run() {
            player.checkStall()
            if (player.seekState == MoviePlayer.SeekState.IDLE) {
                controls.setProgress(toProgress(player.getCurrentPosition()), toProgress(player.getBufferedPosition()))
            }
            handler.postDelayed(this, 250)
        }
    }

    private val playerListener = object : MoviePlayer.Listener {
        // Video size and seek-state changes need nothing here; only the play state and errors
        // reach the controls.
        override fun onVideoSize(width: Int, height: Int) {}

        override fun onSeekStateChanged(oldState: MoviePlayer.SeekState, newState: MoviePlayer.SeekState, positionMs: Long) {}

        override fun onPlayStateChanged(oldState: MoviePlayer.PlayState, newState: MoviePlayer.PlayState, isBuffering: Boolean) {
            controls.setPlayingState(newState == MoviePlayer.PlayState.PLAYING)
            if (newState == MoviePlayer.PlayState.PLAYING) controls.scheduleAutoHide()
        }

        override fun onError(errorMsg: String) {
            controls.setSubtitle(errorMsg)
        }
    }

    private val gestureListener = object : GestureListener {
        override fun onSingleTap() {
            if (controls.isControlsShown()) controls.hideControls() else controls.showControls()
        }

        override fun onDoubleTap() {
            player.toggle()
        }

        override fun onLongPressStart(isLeftSide: Boolean) {
            // Only the long-press rate is applied and speed is left as it is, so onLongPressEnd
            // can return to the user's chosen speed.
            player.setPlaybackSpeed(rate)
            controls.showActionPanel("FORWARD", "${rate}x", "", false)
        }

        override fun onLongPressEnd() {
            player.setPlaybackSpeed(speed)
            controls.dismissInfoPanel()
        }

        override fun onEdgeSwipeBack() {
            finish()
        }

        override fun onSeeking(target: Long, duration: Long, deltaMs: Long) {
            // beginSeek runs only while the state is still IDLE, which is the first update of a
            // drag; every update, that one included, then seeks to the new target.
            if (player.seekState == MoviePlayer.SeekState.IDLE) player.beginSeek()
            player.seekTo(target)
            // deltaMs / 1000 truncates toward zero: 3_400 shows 3s, -2_500 shows -2s, and a zero
            // delta counts as FORWARD.
            controls.showActionPanel(if (deltaMs >= 0) "FORWARD" else "REWIND", controls.formatTime(target), "${deltaMs / 1000}s", false)
            preview.updateProgress(target, controls.formatTime(duration), controls.formatTime(target))
        }

        override fun onSeekEnd(targetMs: Long) {
            player.seekAndSettle(targetMs)
            preview.hide()
        }

        override fun onBrightnessChange(brightness: Float) {
            // Adds the gesture's share to the value taken at touch-down and clamps the sum to
            // 0..1: from 0.2, a reported 0.65 gives 0.85, and anything past 1 stays 1.
            val level = (startBrightness + brightness).coerceIn(0f, 1f)
            val params = window.attributes
            params.screenBrightness = level
            window.attributes = params
            // Saved under VideoConfig/last_brightness, the key that AppStartTest shows
            // MainActivity applying on resume.
            getSharedPreferences("VideoConfig", Context.MODE_PRIVATE).edit().putFloat("last_brightness", level).apply()
            controls.showProgressAction(DrawableIds.brightnessIcon, (level * 100).roundToInt())
        }

        override fun onVolumeChange(volume: Float) {
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The fraction is scaled to the stream's steps and rounded: with max 15, a start of 5
            // and 0.26, the sum is 5 + 3.9, which rounds to 9.
            val level = (startVolume + volume * max).roundToInt().coerceIn(0, max)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
            // Integer percent, so 9 of 15 shows 60; a max of 0 shows 0 rather than dividing by
            // zero.
            controls.showProgressAction(DrawableIds.volumeIcon, if (max > 0) level * 100 / max else 0)
        }

        override fun onGestureEnd() {
            controls.scheduleHidePanel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = if (intent.getBooleanExtra("IS_VERTICAL", false)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        setContentView(R.layout.activity_fullscreen_video)
        val root = findViewById<View>(R.id.root)
        playerView = findViewById(R.id.playerView)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        player = MoviePlayer.getInstance(this)
        // Starts from the player's existing speed, so that speed is kept and is what a long press
        // returns to.
        speed = player.getPlaybackSpeed()

        controls = PlayerControlsView(root, player)
        preview = VideoPreviewManager(this)
        // 先解析配置再绑定视图，预览框尺寸才会生效
        preview.applyConfig(intent.getStringExtra("SPRITE_CONFIG"))
        preview.bindViews(root)
        gestureDetector = GestureDetector(this, gestureListener)

        controls.getPlayPauseIcon().setOnClickListener { player.toggle() }
        controls.getBackButton().setOnClickListener { finish() }
        // Opens the panel on the current values; with no inner player, repeat and shuffle both
        // show as off.
        findViewById<View>(R.id.speedButton).setOnClickListener {
            val p = player.getPlayer()
            controls.showSpeedPanel(speed, rate, p?.repeatMode == Player.REPEAT_MODE_ONE, p?.shuffleModeEnabled == true)
        }
        controls.setOnSpeedSelected { s ->
            speed = s
            player.setPlaybackSpeed(s)
        }
        // The rate is only stored here; it takes effect on the next long press.
        controls.setOnRateSelected { r -> rate = r }
        controls.setOnRepeatChanged { on ->
            player.getPlayer()?.repeatMode = if (on) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        }
        controls.setOnShuffleChanged { on -> player.getPlayer()?.shuffleModeEnabled = on }

        controls.getSeekBar().setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Entering seek mode first stops tick from moving the thumb while the user holds
                // it.
                player.beginSeek()
                controls.setSeekPressed(true)
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code, as tick sets it, arrives with fromUser false and must
                // not seek.
                if (!fromUser) return
                val ms = toMs(progress)
                player.seekTo(ms)
                preview.updateProgress(ms, controls.formatTime(player.getDuration()), controls.formatTime(ms))
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                player.seekAndSettle(toMs(seekBar.progress))
                controls.setSeekPressed(false)
                preview.hide()
            }
        })

        playerView.setOnTouchListener { _, ev ->
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                // A negative screenBrightness means the window has no override, so the start falls
                // back to the system setting scaled from 0..255, or 128 (about 0.5) when it can't
                // be read. Taking both values at ACTION_DOWN makes each gesture relative to its
                // own start.
                val current = window.attributes.screenBrightness
                startBrightness = if (current >= 0) current else Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
                startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            gestureDetector.onTouch(ev, player.getCurrentPosition(), player.getDuration())
        }

        intent.getStringExtra("VIDEO_URL")?.let { player.preload(it) }
        player.attachView(playerView, playerListener)
        player.start()
    }

    override fun onResume() {
        super.onResume()
        handler.post(tick)
    }

    override fun onPause() {
        handler.removeCallbacks(tick)
        super.onPause()
    }

    override fun onDestroy() {
        // Stops gestures and animations before detaching the view, then pauses the shared player
        // rather than releasing it.
        gestureDetector.cancel()
        controls.releaseAnimations()
        player.detachView(playerView)
        player.getPlayer()?.pause()
        super.onDestroy()
    }

    /** 毫秒 -> 进度条的 0..10000 */
    private fun toProgress(ms: Long): Int {
        val duration = player.getDuration()
        // Long arithmetic keeps ms * 10000 from overflowing: 7_000 ms of a 10_000 ms stream gives
        // 7_000; a duration of 0 or less gives 0.
        return if (duration > 0) (ms * 10000 / duration).toInt() else 0
    }

    /**
     * The reverse of toProgress: progress 7_000 of a 10_000 ms stream gives 7_000 ms, since the
     * Int is widened by the Long duration before the division.
     */
    private fun toMs(progress: Int): Long = progress * player.getDuration() / 10000
}
