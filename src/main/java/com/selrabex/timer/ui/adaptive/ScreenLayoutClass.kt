/*
 * Fixed set of four screen layout kinds that code can switch on.
 */
package com.selrabex.timer.ui.adaptive

enum class ScreenLayoutClass {
    COVER_COMPACT,
    STANDARD_PORTRAIT,
    COMPACT_LANDSCAPE,
    UNFOLDED_EXPANDED,
}
