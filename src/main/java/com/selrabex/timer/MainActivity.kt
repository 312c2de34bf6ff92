package com.selrabex.timer

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import com.selrabex.timer.ui.GrowViewModel
import com.selrabex.timer.ui.adaptive.ProvideGrowAdaptiveLayout
import com.selrabex.timer.ui.navigation.GrowNavHost
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: GrowViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The running-timer notification shows only once the user allows notifications (API 33+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
        var windowLayoutInfo by mutableStateOf<WindowLayoutInfo?>(null)
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                WindowInfoTracker.getOrCreate(this@MainActivity).windowLayoutInfo(this@MainActivity)
                    .collect { windowLayoutInfo = it }
            }
        }
        setContent {
            ProvideGrowAdaptiveLayout(windowLayoutInfo) { GrowNavHost(viewModel) }
        }
    }
}
