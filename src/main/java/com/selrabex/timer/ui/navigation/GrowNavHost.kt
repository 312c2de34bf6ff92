/*
 * Builds the app's one navigation graph and, for each route, picks either a main-display screen or
 * a cover-display variant, based on the adaptive layout. Settings, WRC groups and the active timer
 * snapshot are collected from the view model as lifecycle-aware state and passed down to the
 * screens. Screen callbacks are forwarded either to view-model methods (bind, start, pause,
 * resume, reset, skip, save) or to NavController calls. The whole host sits inside a theme that is
 * forced dark on the cover display and a swipe-back container that pops only when there is an
 * entry below the current one. Routes with arguments fall back to defaults and clamp indices, so a
 * missing or out-of-range argument still yields a usable config.
 */
package com.selrabex.timer.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.selrabex.timer.engine.ClockFormat
import com.selrabex.timer.engine.MAX_STOPWATCH_MS
import com.selrabex.timer.engine.MAX_TIMER_SEC
import com.selrabex.timer.engine.Presets
import com.selrabex.timer.engine.ThemeMode
import com.selrabex.timer.engine.TimerConfig
import com.selrabex.timer.engine.TimerMode
import com.selrabex.timer.engine.WRC_GROUP_COUNT
import com.selrabex.timer.ui.GrowViewModel
import com.selrabex.timer.ui.adaptive.LocalGrowAdaptiveLayout
import com.selrabex.timer.ui.gesture.SwipeBackContainer
import com.selrabex.timer.ui.screens.ClockScreen
import com.selrabex.timer.ui.screens.CountDownScreen
import com.selrabex.timer.ui.screens.CountUpScreen
import com.selrabex.timer.ui.screens.CoverWatchClockScreen
import com.selrabex.timer.ui.screens.CoverWatchMenuScreen
import com.selrabex.timer.ui.screens.CoverWatchScreen
import com.selrabex.timer.ui.screens.CoverWatchTimerScreen
import com.selrabex.timer.ui.screens.HomeScreen
import com.selrabex.timer.ui.screens.IntervalScreen
import com.selrabex.timer.ui.screens.PomodoroScreen
import com.selrabex.timer.ui.screens.SettingsScreen
import com.selrabex.timer.ui.screens.StopwatchScreen
import com.selrabex.timer.ui.screens.WrcEditScreen
import com.selrabex.timer.ui.screens.WrcListScreen
import com.selrabex.timer.ui.theme.GrowTheme

/**
 * Navigation state lives here and not in the view model: the NavController comes from
 * rememberNavController, so the back stack lasts as long as this composable stays in composition.
 */
@Composable
fun GrowNavHost(viewModel: GrowViewModel) {
    val navController = rememberNavController()
    // These flows are collected only while the lifecycle is at least STARTED. Each new value
    // recomposes the host and every destination that reads it.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val wrcGroups by viewModel.wrcGroups.collectAsStateWithLifecycle()
    val activeSnapshot by viewModel.activeSnapshot.collectAsStateWithLifecycle()
    // When the cover flag changes, each destination recomposes and swaps between its cover and
    // main variant while keeping the same route and back stack.
    val adaptiveLayout = LocalGrowAdaptiveLayout.current
    val isCoverScreen = adaptiveLayout.isCoverDisplay
    val currentBackStackEntry by navController.currentBackStackEntryAsState()
    // This is the route pattern of the destination, not the filled-in path. For an interval preset
    // it equals INTERVAL_PRESET, not a string containing the preset id.
    val currentRoute = currentBackStackEntry?.destination?.route
    // HOME is the start destination and has nothing beneath it, so swipe-back is off there. It
    // turns on once any screen has been pushed.
    val canNavigateBack = currentBackStackEntry != null && navController.previousBackStackEntry != null

    // The cover menu only makes sense on the cover display; leave it otherwise.
    LaunchedEffect(isCoverScreen, currentRoute) {
        // The effect reruns when either key changes. Folding out while on COVER_MENU pops back to
        // whatever opened it, which in this graph is HOME via onOpenMenu.
        if (!isCoverScreen && currentRoute == GrowRoutes.COVER_MENU) {
            navController.popBackStack()
        }
    }

    // On the cover display the user's theme choice is ignored. The main display follows
    // settings.theme.
    val effectiveThemeMode = if (isCoverScreen) ThemeMode.DARK else settings.theme

    GrowTheme(themeMode = effectiveThemeMode) {
        SwipeBackContainer(
            canNavigateBack = canNavigateBack,
            routeKey = currentBackStackEntry?.id,
            onNavigateBack = {
                if (navController.previousBackStackEntry != null) {
                    // previousBackStackEntry is checked again when the gesture fires, because the
                    // stack may have changed since canNavigateBack was read during composition.
                    navController.popBackStack()
                }
            }
        ) {
            // Pushing slides the new screen in from the start edge over 220 ms, with a 180 ms
            // fade, while the old screen only fades out. Popping does the reverse: the removed
            // screen slides toward the end edge and the revealed one fades in. Start and end
            // follow the layout direction.
            NavHost(
                navController = navController,
                startDestination = GrowRoutes.HOME,
                enterTransition = {
                    slideIntoContainer(
                        AnimatedContentTransitionScope.SlideDirection.Start,
                        animationSpec = tween(220)
                    ) + fadeIn(animationSpec = tween(180))
                },
                exitTransition = {
                    fadeOut(animationSpec = tween(180))
                },
                popEnterTransition = {
                    fadeIn(animationSpec = tween(180))
                },
                popExitTransition = {
                    slideOutOfContainer(
                        AnimatedContentTransitionScope.SlideDirection.End,
                        animationSpec = tween(220)
                    ) + fadeOut(animationSpec = tween(180))
                }
            ) {
        // ── Home ──
        composable(GrowRoutes.HOME) {
            if (isCoverScreen) {
                // The cover home is the Pomodoro-style watch face. It passes its own config to
                // bind and start, and reaches the other modes only through the cover menu.
                CoverWatchScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { config -> viewModel.bindTimer(config) },
                    onStart = { config -> viewModel.startTimer(config) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onResetCurrent = { viewModel.resetCurrentSession(it) },
                    onResetFull = { viewModel.resetTimer() },
                    onSkipSession = { viewModel.skipSession(it) },
                    onOpenMenu = { navController.navigate(GrowRoutes.COVER_MENU) }
                )
            } else {
                // Each onOpen callback pushes a new entry. No singleTop option is set, so opening
                // a route that is already on the stack adds another copy.
                HomeScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onOpenClock = { navController.navigate(GrowRoutes.CLOCK) },
                    onOpenInterval = { presetId -> navController.navigate(GrowRoutes.intervalPreset(presetId)) },
                    onOpenWrcList = { navController.navigate(GrowRoutes.WRC_LIST) },
                    onOpenPomodoro = { navController.navigate(GrowRoutes.POMODORO) },
                    onOpenCountUp = { navController.navigate(GrowRoutes.COUNTUP) },
                    onOpenCountDown = { navController.navigate(GrowRoutes.COUNTDOWN) },
                    onOpenStopwatch = { navController.navigate(GrowRoutes.STOPWATCH) },
                    onOpenSettings = { navController.navigate(GrowRoutes.SETTINGS) },
                    onOpenActiveSession = { snap ->
                        when (snap.mode) {
                            TimerMode.INTERVAL -> {
                                // WRC sessions are recognised by the "wrc_" prefix on the snapshot
                                // id, with the group index after it. For example, "wrc_3" opens
                                // intervalWrc(3), and a non-numeric suffix such as "wrc_x" falls
                                // back to group 1.
                                if (snap.id.startsWith("wrc_")) {
                                    val idx = snap.id.removePrefix("wrc_").toIntOrNull() ?: 1
                                    navController.navigate(GrowRoutes.intervalWrc(idx))
                                } else {
                                    // Any other interval id is treated as a preset id and goes to
                                    // the preset route, which rebuilds the config from it.
                                    navController.navigate(GrowRoutes.intervalPreset(snap.id))
                                }
                            }
                            // The non-interval modes each map to one fixed route, since those
                            // routes take no arguments.
                            TimerMode.POMODORO -> navController.navigate(GrowRoutes.POMODORO)
                            TimerMode.COUNTUP -> navController.navigate(GrowRoutes.COUNTUP)
                            TimerMode.COUNTDOWN -> navController.navigate(GrowRoutes.COUNTDOWN)
                            TimerMode.STOPWATCH -> navController.navigate(GrowRoutes.STOPWATCH)
                        }
                    }
                )
            }
        }

        composable(GrowRoutes.COVER_MENU) {
            // Entries opened from the cover menu are pushed on top of it, so going back from a
            // timer returns to the menu rather than to HOME.
            CoverWatchMenuScreen(
                settings = settings,
                onOpenPomodoro = { navController.navigate(GrowRoutes.POMODORO) },
                onOpenClock = { navController.navigate(GrowRoutes.CLOCK) },
                onOpenInterval = { presetId -> navController.navigate(GrowRoutes.intervalPreset(presetId)) },
                onOpenWrcList = { navController.navigate(GrowRoutes.WRC_LIST) },
                onOpenCountUp = { navController.navigate(GrowRoutes.COUNTUP) },
                onOpenCountDown = { navController.navigate(GrowRoutes.COUNTDOWN) },
                onOpenStopwatch = { navController.navigate(GrowRoutes.STOPWATCH) },
                onOpenSettings = { navController.navigate(GrowRoutes.SETTINGS) }
            )
        }

        // ── Clock ──
        composable(GrowRoutes.CLOCK) {
            // Flips only between the two formats: H24 becomes H12, and H12 (or any other value)
            // becomes H24. Both clock variants share this lambda, so a toggle on either display is
            // saved to the same setting.
            val onToggleFormat = {
                viewModel.updateSettings { it.copy(
                    clockFormat = if (it.clockFormat == ClockFormat.H24) ClockFormat.H12 else ClockFormat.H24
                ) }
            }
            if (isCoverScreen) {
                CoverWatchClockScreen(
                    settings = settings,
                    onToggleFormat = onToggleFormat
                )
            } else {
                ClockScreen(
                    settings = settings,
                    onToggleFormat = onToggleFormat,
                    onOpenSettings = { navController.navigate(GrowRoutes.SETTINGS) },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── Interval (Preset) ──
        composable(
            route = GrowRoutes.INTERVAL_PRESET,
            arguments = listOf(navArgument("presetId") { type = NavType.StringType })
        ) { backStackEntry ->
            val presetId = backStackEntry.arguments?.getString("presetId") ?: Presets.TABATA.id
            // The config is rebuilt on every recomposition from the preset id and the current prep
            // duration, so a changed prep setting shows up the next time this entry recomposes. A
            // missing presetId argument falls back to the TABATA preset.
            val config = Presets.buildPresetIntervalConfig(presetId, settings.prepDurationSec)

            if (isCoverScreen) {
                // The cover variant binds and starts exactly the config built above. The main
                // IntervalScreen below passes back whichever config it hands to its callbacks.
                CoverWatchTimerScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(config) },
                    onStart = { viewModel.startTimer(config) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() }
                )
            } else {
                IntervalScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── Interval (WRC) ──
        composable(
            route = GrowRoutes.INTERVAL_WRC,
            arguments = listOf(navArgument("wrcIndex") { type = NavType.IntType })
        ) { backStackEntry ->
            val idx = (backStackEntry.arguments?.getInt("wrcIndex") ?: 1).coerceIn(1, WRC_GROUP_COUNT)
            // The index is clamped to 1..WRC_GROUP_COUNT: 0 becomes 1, and anything above the
            // count becomes the count. The list is zero-based, hence idx - 1. If the list has no
            // entry at that position, for example when it is empty, a default group for that index
            // is used instead.
            val group = wrcGroups.getOrElse(idx - 1) { Presets.createDefaultWrcGroup(idx) }
            // The config is built fresh from the group and the prep setting, so a saved edit to
            // the group is reflected as soon as wrcGroups emits.
            val config = Presets.buildWrcIntervalConfig(group, settings.prepDurationSec)

            if (isCoverScreen) {
                CoverWatchTimerScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(config) },
                    onStart = { viewModel.startTimer(config) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() }
                )
            } else {
                IntervalScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── WRC List ──
        composable(GrowRoutes.WRC_LIST) {
            // Indices from this screen are used unchanged in route paths. The interval and edit
            // destinations clamp them to 1..WRC_GROUP_COUNT.
            WrcListScreen(
                groups = wrcGroups,
                onStartGroup = { idx -> navController.navigate(GrowRoutes.intervalWrc(idx)) },
                onEditGroup = { idx -> navController.navigate(GrowRoutes.wrcEdit(idx)) },
                onBack = { navController.popBackStack() }
            )
        }

        // ── WRC Edit ──
        composable(
            route = GrowRoutes.WRC_EDIT,
            arguments = listOf(navArgument("wrcIndex") { type = NavType.IntType })
        ) { backStackEntry ->
            val idx = (backStackEntry.arguments?.getInt("wrcIndex") ?: 1).coerceIn(1, WRC_GROUP_COUNT)
            // Uses the same clamp and fallback as the WRC interval route, so the editor always
            // opens with a group even when wrcGroups has no entry for this index.
            val group = wrcGroups.getOrElse(idx - 1) { Presets.createDefaultWrcGroup(idx) }
            // Both save paths navigate only inside the completion callback of saveWrcGroup, so the
            // screen stays open until the view model reports the save as done.
            WrcEditScreen(
                group = group,
                settings = settings,
                onSave = { updated -> viewModel.saveWrcGroup(updated) { navController.popBackStack() } },
                onSaveAndStart = { updated ->
                    viewModel.saveWrcGroup(updated) {
                        // popUpTo without inclusive removes everything above WRC_LIST, including
                        // this edit entry. Back from the started interval therefore returns to the
                        // list. In this graph the edit route is opened only from the list, so
                        // WRC_LIST is always on the stack here.
                        navController.navigate(GrowRoutes.intervalWrc(updated.index)) {
                            popUpTo(GrowRoutes.WRC_LIST)
                        }
                    }
                },
                onResetGroup = { groupIndex, onDone -> viewModel.resetWrcGroup(groupIndex, onDone) },
                onBack = { navController.popBackStack() }
            )
        }

        // ── Pomodoro ──
        composable(GrowRoutes.POMODORO) {
            // On the cover display Pomodoro reuses the same watch face as the cover home, but
            // without the menu opener.
            if (isCoverScreen) {
                CoverWatchScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onResetCurrent = { viewModel.resetCurrentSession(it) },
                    onResetFull = { viewModel.resetTimer() },
                    onSkipSession = { viewModel.skipSession(it) }
                )
            } else {
                // The callbacks take the config or session argument that PomodoroScreen supplies.
                // This host builds no Pomodoro config itself.
                PomodoroScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onResetCurrentSession = { viewModel.resetCurrentSession(it) },
                    onFullReset = { viewModel.resetTimer() },
                    onSkip = { viewModel.skipSession(it) },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── Count Up ──
        composable(GrowRoutes.COUNTUP) {
            // On the cover display the count-up config is created here. On the main display
            // CountUpScreen supplies its own config through the callbacks.
            if (isCoverScreen) {
                // remember without keys keeps one config for as long as this entry stays composed.
                // MAX_TIMER_SEC, 5999 s, is the 99:59 display limit.
                val config = remember {
                    TimerConfig.CountUp(
                        id = "countup",
                        name = "Aufwärts",
                        maxSec = MAX_TIMER_SEC
                    )
                }
                CoverWatchTimerScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(config) },
                    onStart = { viewModel.startTimer(config) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() }
                )
            } else {
                CountUpScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── Count Down ──
        composable(GrowRoutes.COUNTDOWN) {
            if (isCoverScreen) {
                // A stored start of 0 or below becomes 1 s, and anything above MAX_TIMER_SEC is
                // cut down to it, so the cover countdown never gets an empty or over-long
                // duration.
                val startSec = settings.countdownStartSec.coerceIn(1, MAX_TIMER_SEC)
                // Keyed on startSec: when the stored duration changes, a new config is built and
                // the bind and start lambdas below pick it up on the same recomposition.
                val config = remember(startSec) {
                    TimerConfig.CountDown(
                        id = "countdown",
                        name = "Abwärts",
                        durationSec = startSec
                    )
                }
                CoverWatchTimerScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(config) },
                    onStart = { viewModel.startTimer(config) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() }
                )
            } else {
                // onSaveDuration writes countdownStartSec into settings, which is the same value
                // the cover variant above reads. onSwitchConfig goes to switchTimer rather than
                // bindTimer.
                CountDownScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onSwitchConfig = { viewModel.switchTimer(it) },
                    onSaveDuration = { sec -> viewModel.updateSettings { it.copy(countdownStartSec = sec) } },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── Stopwatch ──
        composable(GrowRoutes.STOPWATCH) {
            if (isCoverScreen) {
                // MAX_STOPWATCH_MS, 5_999_990 ms, is 99 min 59.99 s.
                val config = remember {
                    TimerConfig.Stopwatch(
                        id = "stopwatch",
                        name = "Stoppuhr",
                        maxMs = MAX_STOPWATCH_MS
                    )
                }
                CoverWatchTimerScreen(
                    config = config,
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(config) },
                    onStart = { viewModel.startTimer(config) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() }
                )
            } else {
                // On the main display StopwatchScreen provides the config that bind and start
                // receive.
                StopwatchScreen(
                    settings = settings,
                    activeSnapshot = activeSnapshot,
                    onBind = { viewModel.bindTimer(it) },
                    onStart = { viewModel.startTimer(it) },
                    onPause = { viewModel.pauseTimer() },
                    onResume = { viewModel.resumeTimer() },
                    onReset = { viewModel.resetTimer() },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        // ── Settings ──
        composable(GrowRoutes.SETTINGS) {
            // Changes made here flow back through the settings state. That recomposes every
            // destination reading it, and also the theme when not on the cover display.
            SettingsScreen(
                settings = settings,
                onUpdateSettings = { viewModel.updateSettings(it) },
                onPlayTestBeep = { viewModel.playTestBeep() },
                onBack = { navController.popBackStack() }
            )
        }
            }
        }
    }
}
