/*
 * Callbacks with no default bodies, so an implementer such as FullscreenVideoActivity must handle
 * every gesture; the seek callbacks carry target, duration and delta in milliseconds.
 */
package app.player.ui

/** What GestureDetector reports of the touches on the player area. */
interface GestureListener {
    fun onSingleTap()
    fun onDoubleTap()
    fun onLongPressStart(isLeftSide: Boolean)
    fun onLongPressEnd()
    fun onEdgeSwipeBack()
    fun onSeeking(target: Long, duration: Long, deltaMs: Long)
    fun onSeekEnd(targetMs: Long)
    fun onBrightnessChange(brightness: Float)
    fun onVolumeChange(volume: Float)
    fun onGestureEnd()
}
