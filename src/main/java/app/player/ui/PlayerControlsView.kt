/*
 * Drives a video player's on-screen controls: it fades an overlay in and out, auto-hides it after
 * four seconds of playback, shows a transient info panel for skip and progress actions, and slides
 * in a speed/rate panel with repeat and shuffle switches. Every delayed task goes through one
 * main-looper Handler, and each show or hide first cancels the pending task or animation it
 * competes with, so later calls win over earlier ones. The flags controlsShown and panelShown gate
 * auto-hide: it is only scheduled when controls are visible, the speed panel is closed and the
 * player is playing. User choices leave through the four nullable callbacks set by the setOn...
 * methods.
 */
package app.player.ui

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.valrotor.MoviePlayer
import kotlin.math.abs

/**
 * Binds every child view once at construction from rootView, so rootView must already contain each
 * id; playerManager is only asked whether playback is running.
 */
internal class PlayerControlsView(
    private val rootView: View,
    private val playerManager: MoviePlayer
) {

    private val overlayView: View = rootView.findViewById(ViewIds.overlay)
    private val playPauseIcon: ImageView = rootView.findViewById(ViewIds.playPauseIcon)
    private val seekBar: SeekBar = rootView.findViewById(ViewIds.seekBar)
    private val titleText: TextView = rootView.findViewById(ViewIds.titleText)
    private val subtitleText: TextView = rootView.findViewById(ViewIds.subtitleText)
    private val backButton: ImageView = rootView.findViewById(ViewIds.backButton)

    private val infoPanel: LinearLayout = rootView.findViewById(ViewIds.infoPanel)
    private val actionIcon: ImageView = rootView.findViewById(ViewIds.actionIcon)
    private val actionRow: LinearLayout = rootView.findViewById(ViewIds.actionRow)
    private val actionTitle: TextView = rootView.findViewById(ViewIds.actionTitle)
    private val actionSubtitle: TextView = rootView.findViewById(ViewIds.actionSubtitle)
    private val actionProgress: ProgressBar = rootView.findViewById(ViewIds.actionProgress)
    private val rewindIcon: ImageView = rootView.findViewById(ViewIds.rewindIcon)
    private val forwardIcon: ImageView = rootView.findViewById(ViewIds.forwardIcon)

    private val speedPanel: LinearLayout = rootView.findViewById(ViewIds.speedPanel)
    private val primaryPanel: View = rootView.findViewById(ViewIds.primaryPanel)
    private val secondaryPanel: View = rootView.findViewById(ViewIds.secondaryPanel)
    private val primarySection: View = rootView.findViewById(ViewIds.primarySection)
    private val repeatSwitch: Switch = rootView.findViewById(ViewIds.repeatSwitch)
    private val shuffleSwitch: Switch = rootView.findViewById(ViewIds.shuffleSwitch)

    /**
     * Keyed by playback speed; a value is null when the layout lacks that option's view, and such
     * entries are skipped both here and in showSpeedPanel.
     */
    private val speedOptions: Map<Float, TextView?> = mapOf(
        0.5f to rootView.findViewById(ViewIds.speedOption050),
        0.75f to rootView.findViewById(ViewIds.speedOption075),
        1.0f to rootView.findViewById(ViewIds.speedOption100),
        1.25f to rootView.findViewById(ViewIds.speedOption125),
        1.5f to rootView.findViewById(ViewIds.speedOption150),
        1.75f to rootView.findViewById(ViewIds.speedOption175),
        2.0f to rootView.findViewById(ViewIds.speedOption200)
    )

    private val rateOptions: Map<Float, TextView?> = mapOf(
        0.5f to rootView.findViewById(ViewIds.rateOption050),
        0.75f to rootView.findViewById(ViewIds.rateOption075),
        1.0f to rootView.findViewById(ViewIds.rateOption100),
        1.25f to rootView.findViewById(ViewIds.rateOption125),
        1.5f to rootView.findViewById(ViewIds.rateOption150),
        1.75f to rootView.findViewById(ViewIds.rateOption175),
        2.0f to rootView.findViewById(ViewIds.rateOption200)
    )

    private val speedCloseButton: ImageView = rootView.findViewById(ViewIds.speedCloseButton)
    private val secondaryButton: View = rootView.findViewById(ViewIds.secondaryButton)
    private val tertiaryButton: View = rootView.findViewById(ViewIds.tertiaryButton)

    /**
     * Bound to the main looper, so the auto-hide and panel-hide tasks run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reused by formatTime and cleared on each call, so no string is allocated per digit.
     */
    private val timeBuilder = StringBuilder(8)

    /**
     * True from the moment showControls starts, not when its fade ends; scheduleAutoHide refuses
     * to post while false.
     */
    private var controlsShown = true
    /**
     * True while the speed panel is open or opening; blocks scheduleAutoHide so the overlay is not
     * hidden under the panel.
     */
    private var panelShown = false
    private var pressed = false
    /**
     * Kept so a new press or release, or releaseAnimations, can cancel the running height change.
     */
    private var heightAnimator: ValueAnimator? = null
    private var chevronAnimator: ValueAnimator? = null

    private val hidePanelTask = Runnable { fadeOutInfoPanel() }
    /**
     * Rechecks playback when it fires, so pausing within the four seconds keeps the controls on
     * screen.
     */
    private val autoHideTask = Runnable { if (playerManager.isPlaying()) hideControls() }

    private var onSpeedSelected: ((Float) -> Unit)? = null
    private var onRateSelected: ((Float) -> Unit)? = null
    private var onRepeatChanged: ((Boolean) -> Unit)? = null
    private var onShuffleChanged: ((Boolean) -> Unit)? = null

    init {
        // setProgress values are on this 0..10000 scale, not milliseconds.
        seekBar.max = 10000

        // Consumes touches so they do not reach the views behind the panel
        speedPanel.setOnTouchListener { _, _ -> true }

        // Choosing an option reports it and then hides the controls, which also slides the speed
        // panel out.
        speedOptions.forEach { (speed, tv) -> tv?.setOnClickListener { onSpeedSelected?.invoke(speed); hideControls() } }
        rateOptions.forEach { (value, tv) -> tv?.setOnClickListener { onRateSelected?.invoke(value); hideControls() } }

        val checkedState = intArrayOf(android.R.attr.state_checked)
        // A negated attribute means "not checked", so the two state sets below cover both switch
        // states; the first matching set picks the color.
        val uncheckedState = intArrayOf(-android.R.attr.state_checked)

        repeatSwitch.thumbTintList = ColorStateList(arrayOf(checkedState, uncheckedState), intArrayOf(Color.parseColor("#FB7299"), Color.parseColor("#E0E0E0")))
        repeatSwitch.trackTintList = ColorStateList(arrayOf(checkedState, uncheckedState), intArrayOf(Color.parseColor("#80FB7299"), Color.parseColor("#4DFFFFFF")))
        shuffleSwitch.thumbTintList = ColorStateList(arrayOf(checkedState, uncheckedState), intArrayOf(Color.parseColor("#FB7299"), Color.parseColor("#E0E0E0")))
        shuffleSwitch.trackTintList = ColorStateList(arrayOf(checkedState, uncheckedState), intArrayOf(Color.parseColor("#80FB7299"), Color.parseColor("#4DFFFFFF")))

        repeatSwitch.setOnCheckedChangeListener { _, isChecked -> onRepeatChanged?.invoke(isChecked) }
        shuffleSwitch.setOnCheckedChangeListener { _, isChecked -> onShuffleChanged?.invoke(isChecked) }

        speedCloseButton.setOnClickListener { hideSpeedPanel() }
        secondaryButton.setOnClickListener { showPrimaryPanel() }
        tertiaryButton.setOnClickListener { showSecondaryPanel() }
    }

    fun showControls() {
        // Cancelling the overlay animation stops a running fade-out before its end action can set
        // the overlay GONE after it has been made visible again.
        handler.removeCallbacks(autoHideTask)
        overlayView.animate().cancel()
        overlayView.visibility = View.VISIBLE
        controlsShown = true

        // Auto-hide is only armed once the fade-in finishes.
        overlayView.animate()
            .alpha(1f).setDuration(250)
            .withEndAction { scheduleAutoHide() }
            .start()
    }

    fun hideControls() {
        handler.removeCallbacks(autoHideTask)
        overlayView.animate().cancel()
        controlsShown = false
        // The speed panel is closed together with the overlay.
        hideSpeedPanel()

        overlayView.animate()
            .alpha(0f).setDuration(250)
            .withEndAction { overlayView.visibility = View.GONE }
            .start()
    }

    /**
     * Same end state as hideControls but with no fade, for cases that must not wait 250 ms.
     */
    fun hideControlsImmediately() {
        handler.removeCallbacks(autoHideTask)
        overlayView.animate().cancel()
        controlsShown = false
        hideSpeedPanel()
        overlayView.alpha = 0f
        overlayView.visibility = View.GONE
    }

    fun scheduleAutoHide() {
        handler.removeCallbacks(autoHideTask)
        if (panelShown) return
        // Posts only when the player reports playing and controls are shown; a null player counts
        // as not playing.
        if (playerManager.getPlayer()?.isPlaying() == true && controlsShown) {
            handler.postDelayed(autoHideTask, 4000)
        }
    }

    fun cancelAutoHide() {
        handler.removeCallbacks(autoHideTask)
    }

    /**
     * For "FORWARD" or "REWIND" both chevron icons are shown and pulse; any other type shows text
     * only with no icon and no indent.
     */
    fun showActionPanel(actionType: String, mainText: String, subText: String, showProgress: Boolean) {
        // showProgress is passed as keepVisible, so when true a hide already queued by
        // scheduleHidePanel stays pending.
        showInfoPanel(showProgress)
        val params = actionRow.layoutParams as LinearLayout.LayoutParams

        if (actionType == "FORWARD" || actionType == "REWIND") {
            actionIcon.visibility = View.GONE
            rewindIcon.visibility = View.VISIBLE
            forwardIcon.visibility = View.VISIBLE

            rewindIcon.setColorFilter(Color.WHITE)
            forwardIcon.setColorFilter(Color.WHITE)
            startSkipAnimation(actionType == "REWIND")

            // Converts 8 dp to pixels: at density 3.0 this is 24 px.
            params.marginStart = (8 * rootView.context.resources.displayMetrics.density).toInt()
        } else {
            resetSkipIcons()
            rewindIcon.visibility = View.GONE
            forwardIcon.visibility = View.GONE
            actionIcon.visibility = View.GONE
            params.marginStart = 0
        }
        // Reassigning the params makes the row pick up the changed margin.
        actionRow.layoutParams = params

        actionTitle.text = mainText
        actionTitle.visibility = View.VISIBLE
        actionProgress.visibility = View.GONE

        if (subText.isNotEmpty()) {
            actionSubtitle.visibility = View.VISIBLE
            // Text is only replaced when it differs, so repeated calls with the same label do not
            // reset it.
            if (actionSubtitle.text.toString() != subText) actionSubtitle.text = subText
        } else {
            actionSubtitle.visibility = View.GONE
        }
    }

    /**
     * Shows an icon with a bar instead of text; percentage is clamped, so 130 shows as 100 and -5
     * as 0.
     */
    fun showProgressAction(iconRes: Int, percentage: Int) {
        showInfoPanel(false)
        resetSkipIcons()
        rewindIcon.visibility = View.GONE
        forwardIcon.visibility = View.GONE

        actionIcon.clearColorFilter()
        actionIcon.setImageResource(iconRes)
        actionIcon.visibility = View.VISIBLE

        val params = actionRow.layoutParams as LinearLayout.LayoutParams
        params.marginStart = (8 * rootView.context.resources.displayMetrics.density).toInt()
        actionRow.layoutParams = params

        actionTitle.visibility = View.GONE
        actionSubtitle.visibility = View.GONE
        actionProgress.visibility = View.VISIBLE
        actionProgress.progress = percentage.coerceIn(0, 100)
    }

    private fun showInfoPanel(keepVisible: Boolean) {
        // A pending hide is cancelled only when keepVisible is false; the alpha reset undoes a
        // fade-out that was cancelled midway.
        if (!keepVisible) handler.removeCallbacks(hidePanelTask)
        infoPanel.animate().cancel()
        infoPanel.alpha = 1f
        infoPanel.visibility = View.VISIBLE
    }

    /**
     * After delay ms (1000 by default) the panel fades out over 250 ms and is then set GONE with
     * its skip icons reset.
     */
    fun scheduleHidePanel(delay: Long = 1000) {
        handler.removeCallbacks(hidePanelTask)
        infoPanel.animate().cancel()
        handler.postDelayed(hidePanelTask, delay)
    }

    /**
     * Only restores full opacity; visibility and icons are left as they are.
     */
    fun dismissInfoPanelAndReset() {
        infoPanel.alpha = 1f
    }

    private fun fadeOutInfoPanel() {
        infoPanel.animate()
            .alpha(0f).setDuration(250)
            .withEndAction { hideInfoPanel() }
            .start()
    }

    private fun hideInfoPanel() {
        infoPanel.visibility = View.GONE
        resetSkipIcons()
    }

    private fun startSkipAnimation(isRewind: Boolean) {
        // While an animation runs, later calls leave it and its direction unchanged; only
        // resetSkipIcons stops it.
        if (chevronAnimator?.isRunning == true) return
        chevronAnimator?.cancel()

        // Both icons are turned 180 degrees for rewind, so the same pair of drawables points the
        // other way.
        rewindIcon.rotation = if (isRewind) 180f else 0f
        forwardIcon.rotation = if (isRewind) 180f else 0f

        chevronAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 350
            repeatCount = ValueAnimator.INFINITE
            // REVERSE makes progress swing 0→1→0 every 350 ms without end until cancelled.
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { animator ->
                val progress = animator.animatedValue as Float
                if (isRewind) {
                    // At progress 0 rewind is at alpha 1.0 and forward at 0.15; at progress 1 they
                    // swap, so brightness moves across the pair.
                    rewindIcon.alpha = 0.15f + (0.85f * (1f - progress))
                    forwardIcon.alpha = 0.15f + (0.85f * progress)
                } else {
                    rewindIcon.alpha = 0.15f + (0.85f * progress)
                    forwardIcon.alpha = 0.15f + (0.85f * (1f - progress))
                }
            }
            start()
        }
    }

    private fun resetSkipIcons() {
        chevronAnimator?.cancel()
        rewindIcon.alpha = 1f
        forwardIcon.alpha = 1f
        rewindIcon.rotation = 0f
        forwardIcon.rotation = 0f
    }

    fun dismissInfoPanel() {
        resetSkipIcons()
        infoPanel.alpha = 1f
        infoPanel.visibility = View.GONE
    }

    /**
     * Fades the overlay out over 200 ms and opens the speed panel on its primary page, marking the
     * current speed and rate.
     */
    fun showSpeedPanel(speed: Float, rate: Float, isRepeat: Boolean, isShuffle: Boolean) {
        cancelAutoHide()
        controlsShown = false
        overlayView.animate().cancel()
        overlayView.animate()
            .alpha(0f).setDuration(200)
            .withEndAction { overlayView.visibility = View.GONE }
            .start()

        showPrimaryPanel()

        // Listeners are detached while the switches are set from the passed state, so syncing them
        // does not report a change back through the callbacks.
        repeatSwitch.setOnCheckedChangeListener(null)
        repeatSwitch.isChecked = isRepeat
        repeatSwitch.setOnCheckedChangeListener { _, c -> onRepeatChanged?.invoke(c) }
        shuffleSwitch.setOnCheckedChangeListener(null)
        shuffleSwitch.isChecked = isShuffle
        shuffleSwitch.setOnCheckedChangeListener { _, c -> onShuffleChanged?.invoke(c) }

        // Matches within 0.05, so a current speed of 1.24 highlights the 1.25 option; options are
        // 0.25 apart, so at most one is highlighted.
        speedOptions.forEach { (s, tv) -> tv?.let { styleOption(it, abs(s - speed) < 0.05f) } }
        rateOptions.forEach { (r, tv) -> tv?.let { styleOption(it, abs(r - rate) < 0.05f) } }

        speedPanel.animate().cancel()
        // The start offset is only set when the panel is hidden, so reopening during a close
        // animation continues from where it is.
        if (speedPanel.visibility != View.VISIBLE) {
            speedPanel.visibility = View.VISIBLE
            speedPanel.alpha = 0f
            // Start off-screen, at least 2000px away even before the panel is laid out
            speedPanel.translationX = speedPanel.width.toFloat().coerceAtLeast(2000f)
        }
        panelShown = true

        speedPanel.animate()
            .translationX(0f).alpha(1f)
            .setDuration(300)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    fun hideSpeedPanel() {
        // Does nothing when the panel is not shown, which makes the calls from hideControls
        // harmless.
        if (speedPanel.visibility != View.VISIBLE) return
        panelShown = false

        speedPanel.animate()
            .translationX(speedPanel.width.toFloat()).alpha(0f)
            .setDuration(250)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                speedPanel.visibility = View.GONE
                // panelShown is already false, so auto-hide can now be armed if controls are shown
                // and playing.
                scheduleAutoHide()
            }
            .start()
    }

    /**
     * The two pages toggle each other; secondaryButton is visible only on the secondary page and
     * leads back to the primary one.
     */
    private fun showPrimaryPanel() {
        primaryPanel.visibility = View.VISIBLE
        primarySection.visibility = View.VISIBLE
        secondaryPanel.visibility = View.GONE
        secondaryButton.visibility = View.GONE
    }

    private fun showSecondaryPanel() {
        primaryPanel.visibility = View.GONE
        primarySection.visibility = View.GONE
        secondaryPanel.visibility = View.VISIBLE
        secondaryButton.visibility = View.VISIBLE
    }

    /**
     * isSelected lets a selector background in the layout mark the active option as well as the
     * text color and weight.
     */
    private fun styleOption(view: TextView, isActive: Boolean) {
        view.isSelected = isActive
        view.setTextColor(if (isActive) Color.WHITE else Color.parseColor("#DDDDDD"))
        view.setTypeface(null, if (isActive) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
    }

    fun setProgress(position: Int, buffered: Int) {
        seekBar.progress = position
        // A negative buffered value leaves the buffer indicator unchanged.
        if (buffered >= 0) seekBar.secondaryProgress = buffered
    }

    /**
     * Minutes and seconds are zero-padded, hours are not: 65,000 ms gives "01:05" and 3,725,000 ms
     * gives "1:02:05"; zero or negative input gives "00:00".
     */
    fun formatTime(ms: Long): String {
        if (ms <= 0) return "00:00"
        val totalSec = ms / 1000
        val sec = totalSec % 60
        val min = (totalSec / 60) % 60
        val hr = totalSec / 3600
        timeBuilder.setLength(0)
        if (hr > 0) {
            timeBuilder.append(hr).append(':')
            if (min < 10) timeBuilder.append('0')
            timeBuilder.append(min).append(':')
            if (sec < 10) timeBuilder.append('0')
            timeBuilder.append(sec)
        } else {
            if (min < 10) timeBuilder.append('0')
            timeBuilder.append(min).append(':')
            if (sec < 10) timeBuilder.append('0')
            timeBuilder.append(sec)
        }
        return timeBuilder.toString()
    }

    fun setSeekPressed(pressed: Boolean) {
        // Repeated calls with the same state return early so the height animation is not
        // restarted.
        if (this.pressed == pressed) return
        this.pressed = pressed
        seekBar.isPressed = pressed
        heightAnimator?.cancel()

        val density = rootView.resources.displayMetrics.density
        // Grows the bar to 10 dp while pressed and back to 4 dp; at density 2.0 that is 20 px and
        // 8 px.
        val targetHeight = ((if (pressed) 10 else 4) * density).toInt()

        // Starts from the current maxHeight, so a press released midway animates back from the
        // height already reached.
        heightAnimator = ValueAnimator.ofInt(seekBar.maxHeight, targetHeight).apply {
            duration = 150
            addUpdateListener {
                val h = it.animatedValue as Int
                // Setting min and max height together fixes the bar height for each frame.
                seekBar.minHeight = h
                seekBar.maxHeight = h
                seekBar.requestLayout()
            }
            start()
        }
    }

    fun releaseAnimations() {
        // Removes every pending post on this handler; meant for when the controls are torn down.
        handler.removeCallbacksAndMessages(null)
        handler.removeCallbacks(hidePanelTask)
        handler.removeCallbacks(autoHideTask)
        infoPanel.animate().cancel()
        overlayView.animate().cancel()
        speedPanel.animate().cancel()
        heightAnimator?.cancel()
        // Also stops the endless chevron animation, which would otherwise keep updating the icons.
        resetSkipIcons()
    }

    fun setPlayingState(isPlaying: Boolean) {
        playPauseIcon.setImageResource(if (isPlaying) DrawableIds.playingIcon else DrawableIds.pausedIcon)
    }

    fun setTitle(text: String) {
        titleText.text = text
    }

    fun setSubtitle(text: String) {
        subtitleText.text = text
    }

    fun setOnSpeedSelected(listener: ((Float) -> Unit)?) {
        onSpeedSelected = listener
    }

    fun setOnRateSelected(listener: ((Float) -> Unit)?) {
        onRateSelected = listener
    }

    fun setOnRepeatChanged(listener: ((Boolean) -> Unit)?) {
        onRepeatChanged = listener
    }

    fun setOnShuffleChanged(listener: ((Boolean) -> Unit)?) {
        onShuffleChanged = listener
    }

    fun isControlsShown() = controlsShown

    fun isPanelShown() = panelShown

    /**
     * The class itself sets no click or seek listeners on these views; callers attach their own.
     */
    fun getPlayPauseIcon(): View = playPauseIcon

    fun getSeekBar() = seekBar

    fun getBackButton(): View = backButton
}
