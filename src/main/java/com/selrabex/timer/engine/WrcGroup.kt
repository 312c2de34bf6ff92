package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * WRC GROUP 配置。
 */
@Serializable
data class WrcGroup(
    val id: String,
    val index: Int,
    val name: String,
    val trainingSec: Int,
    val restSec: Int,
    val rounds: Int,
    val prepSec: Int? = null,
    val useMultiPhase: Boolean = false,
    val segments: List<IntervalSegment> = emptyList()
)
