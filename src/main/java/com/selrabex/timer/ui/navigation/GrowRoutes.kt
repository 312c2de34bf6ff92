/*
 * Holds the route strings for each navigation destination; three patterns carry a brace
 * placeholder, and matching functions build concrete routes from them.
 */
package com.selrabex.timer.ui.navigation

object GrowRoutes {
    const val HOME = "home"
    const val STOPWATCH = "stopwatch"
    const val COUNTUP = "countup"
    const val COUNTDOWN = "countdown"
    const val POMODORO = "pomodoro"
    const val CLOCK = "clock"
    const val WRC_LIST = "wrc_list"
    const val WRC_EDIT = "wrc_edit/{wrcIndex}"
    const val SETTINGS = "settings"
    const val COVER_MENU = "cover_menu"
    const val INTERVAL_PRESET = "interval/preset/{presetId}"
    const val INTERVAL_WRC = "interval/wrc/{wrcIndex}"

    /**
     * Fills the WRC_EDIT placeholder, e.g. wrcEdit(3) gives "wrc_edit/3".
     */
    fun wrcEdit(index: Int) = "wrc_edit/$index"
    fun intervalPreset(presetId: String) = "interval/preset/$presetId"
    fun intervalWrc(index: Int) = "interval/wrc/$index"
}
