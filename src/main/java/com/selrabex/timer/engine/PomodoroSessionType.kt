package com.selrabex.timer.engine

import kotlinx.serialization.Serializable

/**
 * 뽀모도로 시퀀스에서 **지금** 돌고 있는 단계의 종류입니다.
 */
@Serializable
enum class PomodoroSessionType {
    /** 집중(작업) 구간 */
    WORK,

    /** 휴식 구간(짧은/긴 휴식을 구분하지 않음) */
    BREAK,
}
