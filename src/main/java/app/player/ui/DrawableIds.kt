/*
 * Gathers under one object each drawable resource that player-screen code sets at run time; each
 * constant equals its R.drawable id.
 */
package app.player.ui

import com.valrotor.R

/** The icons that the player screen's parts set from code. */
internal object DrawableIds {
    const val playingIcon = R.drawable.ic_playing
    const val pausedIcon = R.drawable.ic_paused
    const val brightnessIcon = R.drawable.ic_brightness
    const val volumeIcon = R.drawable.ic_volume
}
