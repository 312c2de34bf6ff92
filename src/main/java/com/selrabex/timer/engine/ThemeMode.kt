/*
 * A two-value dark or light theme choice that kotlinx.serialization can encode.
 */
package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

@Serializable
enum class ThemeMode { DARK, LIGHT }
