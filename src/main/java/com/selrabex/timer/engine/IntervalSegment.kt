package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * 간격 타이머에서 재생할 구간입니다.
 *
 * @property label 표시용 이름
 * @property phase 단계 종류
 * @property durationSec 구간 길이(초)
 */
@Serializable
data class IntervalSegment(
    val label: String,
    val phase: SegmentPhase,
    val durationSec: Int,
)
