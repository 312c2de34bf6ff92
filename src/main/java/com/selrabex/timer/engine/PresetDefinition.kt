package com.selrabex.timer.engine

/**
 * 프리셋 한 개의 정의.
 *
 * @property id 프리셋 식별자
 * @property name 목록 표시용
 * @property subtitle 작업·휴식·라운드 요약 한 줄
 * @property trainingSec 단발 구간(초)
 * @property restSec 휴식(초)
 * @property rounds 전체 라운드 수
 */
data class PresetDefinition(
    val id: String,
    val name: String,
    val subtitle: String,
    val trainingSec: Int,
    val restSec: Int,
    val rounds: Int,
)
