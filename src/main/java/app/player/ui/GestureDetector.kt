/*
 * Turns a single-finger touch stream into player gestures and reports each through the listener:
 * taps and double taps, long press, horizontal seek with a fling bonus, brightness and volume
 * drags, and a left-edge back swipe. onTouch drives a state machine. ACTION_DOWN records the start
 * point and arms a long-press timer. The first ACTION_MOVE past the touch slop locks one gesture
 * kind, and later moves report progress for that kind. ACTION_UP or ACTION_CANCEL settles the
 * outcome and returns to IDLE. The long-press and single-tap runnables run later on the handler
 * and share state with onTouch; cancel() drops any that are still pending.
 */
package app.player.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.ln

/**
 * 播放器手势探测器。
 * 负责处理单击、双击、长按、滑动快进、亮度和音量调整等复杂触控手势。
 */
class GestureDetector(
    private val context: Context,
    private val listener: GestureListener
) {

    /**
     * Bound to the main looper, so delayed tap and long-press callbacks run on the main thread,
     * interleaved with onTouch calls there.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Minimum travel in pixels before a touch is treated as a drag rather than a tap or press.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    /**
     * A move can lock a direction only from CONFIRMING, and a release counts as a tap only from
     * CONFIRMING; any other state except LONG_PRESSING ends as a drag on release.
     */
    private enum class GestureState {
        IDLE,           // 空闲状态
        CONFIRMING,     // 已按下，但未判定是滑动还是单击
        LOCK_SEEK,      // 确定是水平滑动 (快进/快退)
        LOCK_BRIGHTNESS,// 确定是左侧垂直滑动 (亮度调节)
        LOCK_VOLUME,    // 确定是右侧垂直滑动 (音量调节)
        LONG_PRESSING   // 触发长按状态
    }

    private var state: GestureState = GestureState.IDLE
    /**
     * Only the pointer that started the touch is tracked; a move event that lacks this pointer is
     * refused.
     */
    private var pointerId: Int = -1

    // 触点原始初始坐标
    private var startX: Float = 0f
    private var startY: Float = 0f

    // 上一帧触点坐标
    private var lastX: Float = 0f
    private var lastY: Float = 0f

    // 视频位置记录
    private var startPosition: Long = 0L
    /**
     * Updated on every seek move and used on release as the base for the fling offset.
     */
    private var seekPosition: Long = 0L

    // 手势属性缓存
    private var startedOnLeft: Boolean = false
    /**
     * True only for a touch that starts within 30 dp of the left edge while the orientation is not
     * landscape.
     */
    private var backGesture: Boolean = false
    /**
     * Set once the slop is crossed, so the direction is decided just once per touch.
     */
    private var slopExceeded: Boolean = false
    private var downTimeMillis: Long = 0L

    // 亮度与音量调节进度记录 (-1.0 - 1.0)
    private var brightness: Float = 0f
    private var volume: Float = 0f

    // 滑动速度计算追踪，采样均线平滑计算
    private var lastSampleX: Float = 0f
    private var lastSampleTime: Long = 0L
    /**
     * Exponentially smoothed; reset to zero on ACTION_DOWN and forced to zero on release if the
     * finger had been still.
     */
    private var velocity: Float = 0f // 手指水平移动速度 (px/sec)

    // 单击与长按任务控制
    private var lastTapTime: Long = 0L
    private val tapRunnable = Runnable { listener.onSingleTap() }
    private var longPressFired: Boolean = false

    /**
     * Fires after the system long-press timeout unless a slop-crossing move or a release removes
     * it first. The side is judged from the start point against half the display width, e.g. x 300
     * on a 1080-wide display counts as left.
     */
    private val longPressRunnable = Runnable {
        if (state == GestureState.CONFIRMING || state == GestureState.IDLE) {
            state = GestureState.LONG_PRESSING
            longPressFired = true
            val isLeftSide = startX < context.resources.displayMetrics.widthPixels / 2f
            listener.onLongPressStart(isLeftSide)
        }
    }

    /**
     * 处理触摸事件。
     * 返回 true 表示事件已被手势探测器消费。
     */
    fun onTouch(ev: MotionEvent, currentPosition: Long, duration: Long): Boolean {
        // Masking drops the pointer index bits, so actions are compared by kind alone; kinds not
        // listed fall through to the final return true.
        when (ev.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                pointerId = ev.getPointerId(0)
                startX = ev.x
                startY = ev.y

                lastX = ev.x
                lastY = ev.y
                lastSampleX = ev.x
                lastSampleTime = System.currentTimeMillis()
                downTimeMillis = lastSampleTime
                velocity = 0f

                state = GestureState.CONFIRMING
                slopExceeded = false
                brightness = 0f
                volume = 0f

                startPosition = currentPosition
                seekPosition = currentPosition
                // Fixed at touch-down, so a vertical drag that wanders across the middle keeps
                // adjusting the side it began on.
                startedOnLeft = startX < context.resources.displayMetrics.widthPixels / 2f

                // Removing first keeps only one long-press timer armed, even if a down arrives
                // without a matching up.
                handler.removeCallbacks(longPressRunnable)
                handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout().toLong())

                // 边缘返回手势判定
                val isLandscape = context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                val edgePx = 30f * context.resources.displayMetrics.density
                backGesture = !isLandscape && startX < edgePx
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val idx = ev.findPointerIndex(pointerId)
                // Returning false leaves the event unconsumed when the tracked pointer is absent
                // from it.
                if (idx == -1) return false

                val x = ev.getX(idx)
                val y = ev.getY(idx)
                val dx = x - startX
                val dy = y - startY
                val now = System.currentTimeMillis()

                // 滑动速度平滑采样计算
                val dt = now - lastSampleTime
                // Moves within the same millisecond are skipped to avoid dividing by zero.
                // Example: 30 px in 10 ms gives 3000 px/s, and from zero the smoothed velocity
                // becomes 750.
                if (dt > 0) {
                    val rawVx = ((x - lastSampleX) / dt * 1000f).coerceIn(-3000f, 3000f)
                    velocity = velocity * 0.75f + rawVx * 0.25f
                    lastSampleX = x
                    lastSampleTime = now
                }

                val screenWidth = context.resources.displayMetrics.widthPixels.toFloat()
                val screenHeight = context.resources.displayMetrics.heightPixels.toFloat()

                // 锁定手势方向
                if (state == GestureState.CONFIRMING && !slopExceeded) {
                    val dist = hypot(dx, dy)
                    if (dist > touchSlop) {
                        slopExceeded = true
                        handler.removeCallbacks(longPressRunnable)

                        // 边缘滑动返回判定
                        if (backGesture && dx > 0 && dx > abs(dy)) {
                            state = GestureState.IDLE
                            listener.onEdgeSwipeBack()
                            return true
                        }

                        // The drag angle is compared against 0.7854; for example, dx 40 and dy 10
                        // give about 0.245, which counts as horizontal. Seeking is allowed only
                        // when the display is wider than it is tall; otherwise a horizontal drag
                        // leaves the touch in IDLE.
                        val angle = atan2(abs(dy), abs(dx))
                        if (angle <= 0.7854f && abs(dx) > touchSlop) {
                            // 水平方向滑动判定
                            state = if (screenWidth > screenHeight) GestureState.LOCK_SEEK else GestureState.IDLE
                        } else if (angle > 0.7854f && abs(dy) > touchSlop) {
                            // 垂直方向滑动：左侧调亮度，右侧调音量
                            state = if (startedOnLeft) GestureState.LOCK_BRIGHTNESS else GestureState.LOCK_VOLUME
                        } else {
                            state = GestureState.IDLE
                        }
                    }
                }

                when (state) {
                    GestureState.LOCK_SEEK -> {
                        if (duration > 0) {
                            // A drag across the full screen width maps to 30 % of the duration,
                            // kept within 90 s to 900 s and never more than the duration. Example:
                            // a 600000 ms video gives 180000, so dragging half the width seeks
                            // 90000 ms; a 60000 ms video raises 18000 to 90000, which is then
                            // capped at 60000.
                            val sensitivity = ((duration * 0.3f).toLong()).coerceIn(90_000, 900_000).coerceAtMost(duration)
                            val deltaX = dx / screenWidth
                            val deltaMs = (deltaX.coerceIn(-1f, 1f) * sensitivity).toLong()
                            // The offset is added to the position passed in with this event, not
                            // to the touch-down position, and the result is clamped to the video.
                            val target = (currentPosition + deltaMs).coerceIn(0, duration)

                            startPosition = target
                            seekPosition = target
                            listener.onSeeking(target, duration, deltaMs)
                        }
                    }
                    GestureState.LOCK_BRIGHTNESS -> {
                        // Upward drags give positive values: half the screen height up gives 0.5 ×
                        // 1.3 = 0.65, and about 77 % of the height reaches the ±1 limit.
                        val delta = (startY - y) / screenHeight
                        brightness = (delta * 1.3f).coerceIn(-1f, 1f)
                        listener.onBrightnessChange(brightness)
                    }
                    GestureState.LOCK_VOLUME -> {
                        val delta = (startY - y) / screenHeight
                        volume = (delta * 1.3f).coerceIn(-1f, 1f)
                        listener.onVolumeChange(volume)
                    }
                    else -> {}
                }

                lastX = x
                lastY = y
                return true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                handler.removeCallbacks(longPressRunnable)

                // A release after a long press only ends the long press; no tap or seek is
                // reported.
                if (state == GestureState.LONG_PRESSING) {
                    // 长按状态下松手则退出
                    listener.onLongPressEnd()
                } else if (state == GestureState.CONFIRMING) {
                    // 判断单击或双击
                    val now = System.currentTimeMillis()
                    // A second release within 300 ms of the previous lone tap cancels the pending
                    // single tap and reports a double tap. Otherwise the single tap is posted 300
                    // ms later, so a following tap can still cancel it.
                    if (now - lastTapTime < 300) {
                        handler.removeCallbacks(tapRunnable)
                        listener.onDoubleTap() // 双击回调
                        lastTapTime = 0L
                    } else {
                        lastTapTime = now
                        handler.removeCallbacks(tapRunnable)
                        handler.postDelayed(tapRunnable, 300) // 延迟单击回调
                    }
                } else {
                    // 滑动手势结束
                    listener.onGestureEnd()
                    // Every drag kind reports onGestureEnd, as does the IDLE left by an edge swipe
                    // or an undecided move; only a seek also reports a final target.
                    if (state == GestureState.LOCK_SEEK) {
                        // 惯性快进寻址计算
                        var targetMs = seekPosition
                        // A finger held still sends no moves, so a last sample older than 100 ms
                        // means it was at rest when lifted.
                        if (System.currentTimeMillis() - lastSampleTime > 100) velocity = 0f
                        // Only flings faster than 600 px/s add an offset; it grows with the log of
                        // the speed and is capped at 10 % of the duration. Example: 1200 px/s
                        // gives ln(3) ≈ 1.10 and about 461 ms forward; a 600000 ms video caps the
                        // offset at 60000 ms.
                        if (abs(velocity) > 600f && duration > 0) {
                            val normalizedVx = abs(velocity) / 600f
                            val multiplier = ln(normalizedVx + 1f)
                            val maxOffsetMs = (duration * 0.1f).toLong()
                            val offsetMs = (abs(velocity) * 0.35f * multiplier * (if (velocity >= 0) 1f else -1f)).toLong()
                                .coerceIn(-maxOffsetMs, maxOffsetMs)
                            targetMs = (seekPosition + offsetMs).coerceIn(0, duration)
                        }
                        listener.onSeekEnd(targetMs)
                    }
                }

                // The reset runs for every release or cancel, so the next touch starts from IDLE
                // with no back-swipe flag.
                pointerId = -1
                slopExceeded = false
                backGesture = false
                state = GestureState.IDLE
                return true
            }
        }
        return true
    }

    /**
     * Drops both the pending single tap and the long-press timer posted on this detector's
     * handler; the gesture state itself is left as it is.
     */
    fun cancel() {
        handler.removeCallbacksAndMessages(null)
    }
}
