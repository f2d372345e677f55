/*
 * Holds the layout ids of the player screen under constant names, grouped by the part of the
 * screen they belong to. Each equals its R.id value, so findViewById with either finds the same
 * view, and FullscreenVideoActivityTest reads several of these views by R.id directly.
 */
package app.player.ui

import com.valrotor.R

/** The views of the player screen's layout that its parts look up. */
internal object ViewIds {
    /**
     * The main overlay and its controls; the tests expect a single tap on the player area to hide
     * or show overlay, and playPauseIcon to show the playing or paused drawable.
     */
    const val overlay = R.id.overlay
    const val playPauseIcon = R.id.playPauseIcon
    const val seekBar = R.id.seekBar
    const val titleText = R.id.titleText
    const val subtitleText = R.id.subtitleText
    const val backButton = R.id.backButton

    const val infoPanel = R.id.infoPanel
    const val actionIcon = R.id.actionIcon
    const val actionRow = R.id.actionRow
    const val actionTitle = R.id.actionTitle
    const val actionSubtitle = R.id.actionSubtitle
    const val actionProgress = R.id.actionProgress
    const val rewindIcon = R.id.rewindIcon
    const val forwardIcon = R.id.forwardIcon

    const val speedPanel = R.id.speedPanel
    const val primaryPanel = R.id.primaryPanel
    const val secondaryPanel = R.id.secondaryPanel
    const val primarySection = R.id.primarySection
    const val repeatSwitch = R.id.repeatSwitch
    const val shuffleSwitch = R.id.shuffleSwitch

    /**
     * Playback speed choices; FullscreenVideoActivityTest expects a click on speedOption150 to set
     * the playback speed to 1.5.
     */
    const val speedOption050 = R.id.speedOption050
    const val speedOption075 = R.id.speedOption075
    const val speedOption100 = R.id.speedOption100
    const val speedOption125 = R.id.speedOption125
    const val speedOption150 = R.id.speedOption150
    const val speedOption175 = R.id.speedOption175
    const val speedOption200 = R.id.speedOption200

    /**
     * Long-press rate choices; the same test expects rateOption175 to make a long press play at
     * 1.75.
     */
    const val rateOption050 = R.id.rateOption050
    const val rateOption075 = R.id.rateOption075
    const val rateOption100 = R.id.rateOption100
    const val rateOption125 = R.id.rateOption125
    const val rateOption150 = R.id.rateOption150
    const val rateOption175 = R.id.rateOption175
    const val rateOption200 = R.id.rateOption200

    const val speedCloseButton = R.id.speedCloseButton
    const val secondaryButton = R.id.secondaryButton
    const val tertiaryButton = R.id.tertiaryButton

    /**
     * Seek preview: the tests expect previewContainer to show while the seek bar is dragged and to
     * be GONE once it is released.
     */
    const val previewContainer = R.id.previewContainer
    const val currentTimeText = R.id.currentTimeText
    const val totalTimeText = R.id.totalTimeText
    const val previewFrame = R.id.previewFrame
    const val previewImage = R.id.previewImage
}
