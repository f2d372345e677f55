/*
 * Keeps one process-wide ExoPlayer for HLS movie playback and reports its state to one attached UI
 * listener. Public calls move onto the main thread through runOnMain, build the player lazily with
 * ensurePlayer, and then act on it. The player's own Player.Listener and the polled checkStall
 * both feed updateFromPlayer, which combines errored, seekState, isBuffering and ExoPlayer's state
 * into one PlayState. Seeking happens in three steps: beginSeek starts the drag, seekTo records
 * drag positions without moving the player, and seekAndSettle performs the real jump; callbacks
 * later return seekState to IDLE. Network errors are retried with growing delays, other errors set
 * errored until preload loads an address again, and the companion holds the singleton and a lazily
 * sized disk cache.
 */
package com.valrotor

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.MediaItem
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.ui.PlayerView
import androidx.media3.exoplayer.upstream.DefaultAllocator
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import java.io.File
import kotlin.math.min

/**
 * 电影播放器单例
 * - 只保留一个 ExoPlayer 实例，所有页面通过 PlayerView 切换输出
 * - 播放缓存基于 App 私有 cacheDir，按总空间和剩余空间计算最大容量（无需权限）
 * - 通过 Listener 接口通知外部状态变化
 * - 内置自动重试机制：网络类错误（2001/2002/2004）后自动重连，最多 3 次（间隔递增）；其它错误不重试
 */
class MoviePlayer private constructor(context: Context) {

    // ---- 状态与回调接口定义(外部) ----

    /** 对外的播放状态；拖动中为 SEEKING，出错后保持 ERROR */
    enum class PlayState { IDLE, PREPARING, PLAYING, PAUSED, BUFFERING, SEEKING, ENDED, ERROR }

    /**
     * SEEK_START 开始拖动
     * SEEK_MOVING 拖动过程
     * SEEK_SETTLE 拖动结束，等待跳转完成
     */
    enum class SeekState { IDLE, SEEK_START , SEEK_MOVING, SEEK_SETTLE }

    // ---- 监听接口 ----
    interface Listener {
        /**
         * Called only with positive width and height, from attachView and from onVideoSizeChanged.
         */
        fun onVideoSize(width: Int, height: Int)
        /**
         * positionMs is the value passed to setSeekState: the drag start, a drag position, the
         * seek target, or the position after the seek completes.
         */
        fun onSeekStateChanged(oldState: SeekState, newState: SeekState, positionMs: Long)
        /**
         * isBuffering is true only when the stall check turns PLAYING into BUFFERING; ExoPlayer's
         * own STATE_BUFFERING is reported with false.
         */
        fun onPlayStateChanged(oldState: PlayState, newState: PlayState, isBuffering: Boolean)
        /**
         * Fired only for errors that are not retried: non-network codes, a network error after
         * three retries, or a failure while mediaUrl is null.
         */
        fun onError(errorMsg: String)
    }

    // ---- 播放器实例 ----
    private var player: ExoPlayer? = null

    // ---- 播放状态 ----
    private var playState: PlayState = PlayState.IDLE

    /**
     * Any value other than IDLE makes updateFromPlayer report SEEKING whatever ExoPlayer's state
     * is.
     */
    var seekState: SeekState = SeekState.IDLE
        private set

    /**
     * Counts the network retries scheduled for the current address; preload and every STATE_READY
     * reset it to 0.
     */
    private var retryCount = 0

    /**
     * 卡顿检测：READY 且想播放时，若前方缓冲过少则切换为缓冲状态，缓冲充足后恢复
     */
    fun checkStall() {
        val p = player ?: return

        // 只有在 READY 且想播放时才检查
        if (p.playbackState != Player.STATE_READY || !p.playWhenReady) {
            // 如果不在播放状态，及时修正 isBuffering 标志
            if (isBuffering) {
                isBuffering = false
                updateFromPlayer(p)
            }
            // Resetting here restarts the three-in-a-row count each time playback leaves READY or
            // is paused.
            stuckCount = 0
            return
        }

        val currentPos = p.currentPosition
        val currentBuffered = p.bufferedPosition
        // Milliseconds buffered ahead of the playhead, for example 31000 - 30000 = 1000.
        val buffSizeMs = currentBuffered - currentPos

        // 缓冲不足的阈值，随播放速度放大
        val newStallLimit = (2500 * getPlaybackSpeed()).toLong()
        // 距离结尾不足该时长时不判定卡顿
        val stallTimeLimit = 4000L
        // At speed 1.5 the limit is 3750 ms, so 1000 ms ahead counts as too little; an unknown
        // duration gives 0 here, which makes the remaining time negative and blocks stall
        // detection.
        val currentDuration = getDuration()
        // 进入缓冲状态的最小间隔
        val globalCoolingMs = 800L

        if (!isBuffering) {
            // The range 1 until limit leaves out a buffer of exactly 0, so that case never counts
            // toward a stall here.
            if (buffSizeMs in 1 until newStallLimit && (currentDuration - p.currentPosition) > stallTimeLimit ) {
                stuckCount++
                if (stuckCount >= 3) { // 连续 3 次缓冲不足才显示缓冲
                    val now = System.currentTimeMillis()
                    // Inside the 800 ms cooling window stuckCount stays at 3 or more, so the first
                    // call after the window switches at once.
                    if ( now-lastStallCheckMs < globalCoolingMs ) return
                    lastStallCheckMs = now

                    isBuffering = true
                    // updateFromPlayer maps READY with playWhenReady to PLAYING and then reports
                    // BUFFERING because this flag is set.
                    updateFromPlayer(p)
                }
            } else {
                stuckCount = 0
            }
        } else {
            // 解锁判定：缓冲超过阈值的 1.5 倍，或已接近结尾
            if (buffSizeMs > (newStallLimit * 1.5f).toLong() || (currentDuration - p.currentPosition) <= stallTimeLimit ) {
                // With a 2500 ms limit, buffering ends only once more than 3750 ms is ahead; the
                // gap between 2500 and 3750 keeps the state from flipping on every poll.
                lastStallCheckMs = System.currentTimeMillis()

                isBuffering = false
                stuckCount = 0
                updateFromPlayer(p)
            }
        }
    }

    // 卡顿检测得出的缓冲标记
    private var isBuffering = false
    // 上次切换卡顿状态的时间
    private var lastStallCheckMs = 0L
    // 连续检测到缓冲不足的次数
    private var stuckCount = 0

    /**
     * Returns 0 both when no player exists and when the duration is unknown, and never returns a
     * negative value.
     */
    fun getDuration(): Long {
        val d = player?.duration ?: 0L
        // C.TIME_UNSET 表示时长未知
        return if (d != C.TIME_UNSET) d.coerceAtLeast(0L) else 0L
    }
    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L
    /**
     * Follows PlayState, so it is false while the stall check reports BUFFERING and during a drag.
     */
    fun isPlaying(): Boolean = playState == PlayState.PLAYING

    /**
     * Falls back to 1 when no player exists, which keeps the stall limit at 2500 ms.
     */
    fun getPlaybackSpeed(): Float {
        return player?.playbackParameters?.speed ?: 1f
    }

    /**
     * Holds one listener at a time; attachView replaces it, and detachView clears it only for the
     * view that set it.
     */
    private var listener: Listener? = null
    // 设置当前回调的视图
    private var attachedView: PlayerView? = null
    /**
     * Bound to the main looper; runOnMain and the delayed network retries post to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val appContext: Context = context.applicationContext

    /**
     * Runs the block inline on the main thread and otherwise posts it, so from other threads it
     * runs after the caller has returned.
     */
    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else mainHandler.post(block)
    }

    /** 播放状态变化时通知外部 */
    private fun setState(newState: PlayState, isBuffering: Boolean = false) {
        // Notifies only on a real change, so repeated updateFromPlayer calls with the same outcome
        // stay silent; a different isBuffering value alone produces no callback.
        val oldState = playState
        if (oldState != newState) {
            playState = newState
            listener?.onPlayStateChanged(oldState, newState, isBuffering)
        }
    }

    /** 拖动状态变化时记录位置并通知外部 */
    private fun setSeekState(newState: SeekState, positionMs: Long) {
        // positionMs and the callback change only with the state, so a seekTo while already in
        // SEEK_MOVING leaves positionMs and the listener untouched.
        val oldState = seekState
        if (oldState != newState) {
            seekState = newState
            this.positionMs = positionMs
            listener?.onSeekStateChanged(oldState, newState, positionMs)
        }
    }

    /**
     * 连接新的视频源并准备，不自动播放；相同地址且未出错时直接返回
     * @param connectUrl  视频地址
     */
    fun preload(connectUrl: String) {
        runOnMain {
            ensurePlayer()
            // ensurePlayer runs first, so the player exists even when the same address returns
            // early. That early return keeps the current position and state. After an
            // unrecoverable error the same address is loaded again.
            if (mediaUrl == connectUrl && !errored) return@runOnMain
            // 停止并清除前一个视频
            getPlayer()?.let { p ->
                p.stop()
                // Clearing the old item first means the player holds only the new address once
                // setMediaItem runs.
                p.clearMediaItems()
            }

            // 重置状态
            mediaUrl = connectUrl
            // Clearing errored lets updateFromPlayer leave ERROR; PREPARING is set only here and
            // has no matching ExoPlayer state.
            errored = false // 重置错误标记
            isBuffering = false
            stuckCount = 0

            retryCount = 0  // 重置重试计数
            setState(PlayState.PREPARING)

            try {
                getPlayer()?.let { p ->
                    p.setMediaItem(MediaItem.fromUri(connectUrl))
                    p.prepare()
                    // After prepare, playWhenReady false leaves the player at READY, which maps to
                    // PAUSED until start or toggle.
                    p.playWhenReady = false
                }
            } catch (e: Exception) {
                // Exceptions are only printed; the state stays PREPARING with mediaUrl already set
                // to the new address.
                e.printStackTrace()
            }
        }
    }

    /**
     * 开始播放；空闲状态下先重新准备
     */
    fun start() {
        // A player that is IDLE but still has items is prepared again before play, so playback can
        // resume after a stop.
        runOnMain {
            ensurePlayer()
            getPlayer()?.let { p ->
                if (p.playbackState == Player.STATE_IDLE && p.mediaItemCount > 0) p.prepare()
                p.play()
            }
        }
    }

    /**
     * Decides by playWhenReady rather than PlayState, so a toggle during buffering or seeking
     * still pauses a player that wants to play.
     */
    fun toggle() {
        runOnMain {
            ensurePlayer()
            getPlayer()?.let { p ->
                if (p.playWhenReady) {
                    p.pause()
                } else {
                    if (p.playbackState == Player.STATE_IDLE && p.mediaItemCount > 0) p.prepare()
                    p.play()
                }
            }
        }
    }

    /** 已缓冲到的位置 */
    fun getBufferedPosition(): Long = player?.bufferedPosition ?: 0L

    /** 当前播放器实例 */
    fun getPlayer(): ExoPlayer? = player

    /**
     * 关联UI层输出视图，将player实例连接到PlayerView，并同步尺寸和状态
     */
    fun attachView(playerView: PlayerView, callback: Listener) {
        // The callback receives the current state through updateFromPlayer, but setState fires
        // only on change, so a state equal to the stored one sends nothing.
        runOnMain {
            this.listener = callback
            this.attachedView = playerView
            ensurePlayer()
            // Handing the shared player to this view moves the video output here; the player
            // itself is not rebuilt.
            playerView.setPlayer(player)

            // 通知回调当前视频尺寸
            player?.videoSize?.let { size ->
                if (size.width > 0 && size.height > 0) callback.onVideoSize(size.width, size.height)
            }

            // 同步状态到 UI
            getPlayer()?.let { p ->
                updateFromPlayer(p)
            }
        }
    }

    /**
     * 解除与 PlayerView 的绑定，并移除该视图设置的回调
     */
    fun detachView(playerView: PlayerView) {
        runOnMain {
            // The player is cleared only when this view still holds the shared player.
            if (playerView.getPlayer() == getPlayer()) {
                playerView.setPlayer(null)
            }
            // Only the view that set the callback removes it, so a page that detaches after the
            // next page attached leaves the next page's callback in place.
            if (attachedView === playerView) {
                listener = null
                attachedView = null
            }
        }
    }

    /**
     * 拖动操作：仅记录位置并同步状态，不真正跳转
     */
    fun seekTo(ms: Long) {
        // Drag moves only set SEEK_MOVING and report SEEKING; the player keeps its position until
        // seekAndSettle.
        runOnMain {
            setSeekState(SeekState.SEEK_MOVING, ms)
            getPlayer()?.let { p ->
                updateFromPlayer(p)
            }
        }
    }

    /**
     * 执行真正的跳转动作
     */
    fun seekAndSettle(targetMs: Long) {
        runOnMain {
            ensurePlayer()
            // SEEK_SETTLE goes back to IDLE either on the seek discontinuity callback or when the
            // state reaches STATE_READY.
            setSeekState(SeekState.SEEK_SETTLE, targetMs)
            // Because ensurePlayer sets CLOSEST_SYNC, the player may land on a nearby sync frame
            // instead of exactly targetMs.
            getPlayer()?.let { p ->
                p.seekTo(targetMs)
            }
        }
    }

    /**
     * 开始拖动
     */
    fun beginSeek() {
        // Records the current playhead as the drag origin and switches the reported state to
        // SEEKING.
        runOnMain {
            ensurePlayer()
            setSeekState(SeekState.SEEK_START, getCurrentPosition())
            getPlayer()?.let { p ->
                updateFromPlayer(p)
            }
        }
    }

    /**
     * A new speed also scales the stall limit the next time checkStall runs.
     */
    fun setPlaybackSpeed(speed: Float) {
        runOnMain {
            getPlayer()?.setPlaybackSpeed(speed)
        }
    }

    /** 将 ExoPlayer 当前状态同步到 PlayState 枚举 */
    private fun updateFromPlayer(p: ExoPlayer) {
        // 已通过 onPlayerError 标记为错误，则保持 ERROR 状态
        if (errored) {
            // ERROR takes priority over seeking and over every ExoPlayer state.
            setState(PlayState.ERROR)
            return
        }
        // 拖动中一律为 SEEKING
        if (seekState != SeekState.IDLE) {
            setState(PlayState.SEEKING)
            return
        }

        val playbackState = p.playbackState // 播放器状态
        val playWhenReady = p.playWhenReady  // 是否想播放

        // Example: READY with playWhenReady false gives PAUSED, and STATE_BUFFERING gives
        // BUFFERING whether or not playback is wanted.
        val mappedState = when (playbackState) {
            Player.STATE_IDLE -> PlayState.IDLE
            Player.STATE_BUFFERING -> PlayState.BUFFERING
            Player.STATE_READY -> if (playWhenReady) PlayState.PLAYING else PlayState.PAUSED
            Player.STATE_ENDED -> PlayState.ENDED
            else -> PlayState.IDLE
        }

        // 播放中但卡顿检测判定为缓冲时，报告 BUFFERING
      if (mappedState == PlayState.PLAYING && isBuffering) {
            // Only PLAYING is overridden; the stall flag has no effect on PAUSED, ENDED or the
            // other states.
            setState(PlayState.BUFFERING, isBuffering = true)
        } else {
        setState(mappedState)
        }
    }

    /** 缓存 key：有路径时去掉查询参数，否则用 DataSpec 的 key 或完整地址 */
    private fun cacheKeyFor(dataSpec: DataSpec): String {
        // Two URIs that differ only in their query parameters map to one key, so the same segment
        // requested with changing parameters shares its cache entries.
        val uri = dataSpec.uri
        if (!uri.path.isNullOrEmpty()) {
            val uriString = uri.toString()
            if (!uriString.isBlank()) {
                return uri.buildUpon().clearQuery().build().toString()
            }
        }
        // With no path, the key falls back to dataSpec.key, then to the full string.
        return dataSpec.key ?: uri.toString()
    }

    /**
     * 创建播放器：缓冲策略、音频属性、网络超时、缓存 key、HLS 参数和状态监听
     */
    private fun ensurePlayer() {
        // Built once for the singleton; preload, start, toggle, attachView, beginSeek and
        // seekAndSettle call this first, on the main thread.
        if (player  != null) return

        // Load buffers come from 64 KiB allocations, and the first argument makes the allocator
        // trim its memory on reset.
        val allocator = DefaultAllocator(true, 64 * 1024)
        // Buffers 25 to 60 s ahead, starts playback after 1.5 s, and resumes after a rebuffer once
        // 4 s is buffered; time thresholds take priority over byte size.
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(allocator)
            .setBufferDurationsMs(
                25_000,                  // minBufferMs
                60_000,                  // maxBufferMs
                1500,                    // bufferForPlaybackMs
                4000                     // bufferForPlaybackAfterRebufferMs
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // 音频属性
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // 加载出错时的处理策略
        val errorPolicy = DefaultLoadErrorHandlingPolicy(3)

        // Uses a 3 s connect timeout and a 5 s read timeout; a connect timeout can reach
        // onPlayerError as a network code that is retried.
        val httpConfig = DefaultHttpDataSource.Factory()
            .setConnectTimeoutMs(3000)
            .setReadTimeoutMs(5000)    // 读取超时 5s

        // 缓存 key 由地址计算
        val cacheKeyFactory = CacheKeyFactory { spec -> cacheKeyFor(spec) }
        // The HTTP factory and the key factory go into CacheDataSourceFactory, whose result serves
        // every HLS load.
        val dataSourceFactory = CacheDataSourceFactory(appContext, httpConfig, cacheKeyFactory)

        // Turning off chunkless preparation makes preparation read media segments as well as the
        // playlist, and the error policy sets a minimum of 3 load retries.
        val factoryHls = HlsMediaSource.Factory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(errorPolicy)
            .setAllowChunklessPreparation(false)
            .setTimestampAdjusterInitializationTimeoutMs(2000)    // 时间戳校准初始化超时 2s

        val exoPlayer = ExoPlayer.Builder(appContext)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(factoryHls)
            .build()
        // Passing true lets the player manage audio focus itself.
        exoPlayer.setAudioAttributes(audioAttributes, true)
        exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC)
        exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)

        // player状态监听
        val playerListener = object : Player.Listener {

            override fun onPlaybackStateChanged(state: Int) {
                if (state == Player.STATE_READY) {
                    // Reaching STATE_READY resets the counter, so the limit of 3 counts only
                    // failures with no successful ready state between them.
                    retryCount = 0
                    if (seekState == SeekState.SEEK_SETTLE) {
                        setSeekState(SeekState.IDLE, getPlayer()?.currentPosition ?: 0L)
                    }
                }
                getPlayer()?.let { p ->
                    updateFromPlayer(p)
                } }

            /** 视频尺寸同步 */
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    listener?.onVideoSize(videoSize.width, videoSize.height)
                }
            }

            /** play/pause 状态变化 */
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                getPlayer()?.let { p ->
                    updateFromPlayer(p)
                } }

            /** 跳转完成后结束拖动状态 */
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
                // Only seek discontinuities end a drag; automatic transitions leave seekState as
                // it is.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    setSeekState(SeekState.IDLE, newPosition.positionMs)
                    getPlayer()?.let { p ->
                        updateFromPlayer(p)
                    } }
            }

            /**
             * 播放错误处理：网络类错误延时重试，其它错误或重试耗尽时进入 ERROR
             */
            override fun onPlayerError(error: PlaybackException) {
                val code = error.errorCode

                // 网络类错误码
                val networkErrorCodes = setOf(
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                    PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS
                )

                // Example: a bad HTTP status on the first failure sets retryCount to 1 and retries
                // after 1 s; a fourth network failure with no READY in between reports ERROR.
                val isNetworkError = code in networkErrorCodes
                val url = mediaUrl

                if (isNetworkError && retryCount < 3 && url != null) {
                    retryCount++
                    val errorPosition = getPlayer()?.currentPosition ?: 0L
                    // 间隔 1s、4s、9s
                    val delay = retryCount * 1000L * retryCount
                    // 重试时恢复到出错前的位置
                    mainHandler.postDelayed({
                        // The retry is dropped if preload switched to another address during the
                        // delay.
                        if (mediaUrl == url && getPlayer() != null) {
                            try {
                                getPlayer()?.stop()
                                getPlayer()?.setMediaItem(MediaItem.fromUri(url))
                                getPlayer()?.prepare()
                                // Seeking after prepare resumes at the position captured when the
                                // error arrived, and setting playWhenReady to true resumes
                                // playback even if the player was paused.
                                getPlayer()?.seekTo(errorPosition)
                                getPlayer()?.playWhenReady = true
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }, delay)
                } else {
                    // 非网络类错误或重试次数耗尽
                    errored = true // 标记进入不可恢复的错误状态
                    // errored stays true until preload loads an address again, so every later
                    // state update reports ERROR.
                    getPlayer()?.let { player ->
                        updateFromPlayer(player)
                    }
                    // The message carries the error code name, the numeric code and the exception
                    // message, with fallback text when the message is null.
                    val errorMsg = "播放崩溃 [代码: ${error.errorCodeName} (${code})]: ${error.message ?: "未知异常"}"
                    listener?.onError(errorMsg)
                }
            }

        }

        exoPlayer.addListener(playerListener)

        player = exoPlayer
    }

    // 最近一次拖动状态变化时的位置
    private var positionMs = 0L
    // 记录当前播放 URL，用于判断是否为新视频
    private var mediaUrl: String? = null
    // 加载失败标记
    private var errored = false

    companion object {
        /**
         * Uses double-checked locking; the constructor keeps only the application context, so an
         * activity context passed in is not held.
         */
        @Volatile private var instance: MoviePlayer? = null

        fun getInstance(context: Context): MoviePlayer {
            return instance ?: synchronized(this) {
                instance ?: MoviePlayer(context).also { instance = it }
            }
        }
        /**
         * One SimpleCache per process, because SimpleCache locks its directory and allows only one
         * instance per folder.
         */
        @Volatile private var cache: SimpleCache? = null

        @Synchronized
        fun getCache(context: Context): SimpleCache {
            if (cache == null) {
                val cacheDir = File(context.cacheDir, "movie_cache")
                if (!cacheDir.exists()) cacheDir.mkdirs()

                val statFs = StatFs(cacheDir.absolutePath)
                // Example: 64 GiB total and 10 GiB free give min(8 GiB, 2 GiB) = 2 GiB, inside the
                // range; with 500 MiB free the result of 100 MiB is raised to the 200 MiB floor.
                val totalSpace = statFs.blockCountLong * statFs.blockSizeLong
                val freeSpace = statFs.availableBlocksLong * statFs.blockSizeLong

                // 上限 = min(总空间的 1/8, 剩余空间的 1/5)，夹在 200M~3000M 之间
                val maxCacheSize = min(totalSpace / 8, freeSpace / 5)
                    .coerceIn(200L * 1024 * 1024, 3000L * 1024 * 1024)

                // The least recently used spans are removed once the cache grows past
                // maxCacheSize.
                val evictor = LeastRecentlyUsedCacheEvictor(maxCacheSize)
                val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
                cache = SimpleCache(cacheDir, evictor, databaseProvider)
            }
            return cache!!
        }
    }
}
