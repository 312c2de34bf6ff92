package com.selrabex.timer.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
// Timer 基础配置
// ============================================================

/**
 * Timer 配置
 *
 * 包含模式类型和参数，通过 kotlinx.serialization 按子类型多态序列化。
 *
 * 子类型: [CountDown], [CountUp], [Interval], [Pomodoro], [Stopwatch]
 */
@Serializable 
sealed interface TimerConfig {
    /**
     * Interval gives id and name no defaults, so its encoded form must carry both; the other
     * subtypes fall back to fixed ids when these fields are absent.
     */
    val id: String
    val name: String
    val mode: TimerMode

    /**
     * 倒计时配置
     *
     * @property durationSec 初始倒计时秒数，默认 5999（99:59）
     */
    @Serializable @SerialName("countdown")
    data class CountDown(
        override val id: String = "countdown",
        override val name: String = "Abwärts",
        val durationSec: Int = MAX_TIMER_SEC
    ) : TimerConfig {
        override val mode: TimerMode get() = TimerMode.COUNTDOWN
    }

    /**
     * 正计时配置
     *
     * @property maxSec 正计时上限秒数，默认 5999（99:59）
     */
    @Serializable @SerialName("countup")
    data class CountUp(
        override val id: String = "countup",
        override val name: String = "Aufwärts",
        val maxSec: Int = MAX_TIMER_SEC
    ) : TimerConfig {
        override val mode: TimerMode get() = TimerMode.COUNTUP
    }

    /**
     * 间歇计时配置
     *
     * 包含简单模式参数（trainingSec/restSec/rounds/prepSec）和多段模式参数
     * （useMultiPhase, [segments] 列表）。
     *
     * @property trainingSec 每回合训练秒数
     * @property restSec 每回合休息秒数
     * @property rounds 总回合数
     * @property prepSec 准备阶段秒数
     * @property useMultiPhase 是否使用多段间歇模式，默认 false
     * @property segments 多段间歇段列表，默认为空
     */
    @Serializable @SerialName("interval")
    data class Interval(
        override val id: String,
        override val name: String,
        val trainingSec: Int,
        val restSec: Int,
        val rounds: Int,
        val prepSec: Int,  // 准备秒
        val useMultiPhase: Boolean = false,
        val segments: List<IntervalSegment> = emptyList()
    ) : TimerConfig {
        override val mode: TimerMode get() = TimerMode.INTERVAL
    }

    /**
     * 番茄钟配置
     *
     * @property workSec 工作阶段秒数，默认 1500（25 分钟）
     * @property breakSec 休息阶段秒数，默认 300（5 分钟）
     */
    @Serializable @SerialName("pomodoro")
    data class Pomodoro(
        override val id: String = "pomodoro",
        override val name: String = "Pomodoro",
        val workSec: Int = POMODORO_WORK_SEC,
        val breakSec: Int = POMODORO_BREAK_SEC
    ) : TimerConfig {
        override val mode: TimerMode get() = TimerMode.POMODORO
    }

    /**
     * 秒表配置
     *
     * @property maxMs 上限毫秒数，默认 5999_990ms（99:59.99）
     */
    @Serializable @SerialName("stopwatch")
    data class Stopwatch(
        override val id: String = "stopwatch",
        override val name: String = "Stoppuhr",
        val maxMs: Long = MAX_STOPWATCH_MS
    ) : TimerConfig {
        /**
         * As in the other subtypes, mode is derived and not encoded. The default cap 5999_990 ms
         * is 5999 s × 1000 + 990 ms, shown as 99:59.99.
         */
        override val mode: TimerMode get() = TimerMode.STOPWATCH
    }
}
