package com.selrabex.timer.ui.components

import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

/** Keeps the activity's window on while [enabled]; KeepScreenOnRelease clears the flag again. */
@Composable
fun KeepScreenOnEffect(enabled: Boolean) {
    val window = LocalActivity.current?.window
    DisposableEffect(enabled, window) {
        if (enabled) {
            window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            KeepScreenOnRelease(window)
        } else {
            onDispose { }
        }
    }
}
