package com.selrabex.timer.ui.components

import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.selrabex.timer.ui.gesture.LocalSwipeBackLocked

/**
 * Hides the system bars while [isFullscreen] (SystemBarsRestore shows them again) and, while also
 * [isRunning], locks swipe-back through LocalSwipeBackLocked (SwipeBackLockRelease frees it).
 */
@Composable
fun FullscreenLockEffect(isFullscreen: Boolean, isRunning: Boolean) {
    val window = LocalActivity.current?.window
    val swipeBackLocked = LocalSwipeBackLocked.current
    DisposableEffect(isFullscreen, window) {
        if (isFullscreen) {
            if (window != null) {
                WindowCompat.getInsetsController(window, window.decorView)
                    .hide(WindowInsetsCompat.Type.systemBars())
            }
            SystemBarsRestore(window)
        } else {
            onDispose { }
        }
    }
    DisposableEffect(isFullscreen, isRunning, swipeBackLocked) {
        if (isFullscreen && isRunning) {
            swipeBackLocked.value = true
            SwipeBackLockRelease(swipeBackLocked)
        } else {
            onDispose { }
        }
    }
}
