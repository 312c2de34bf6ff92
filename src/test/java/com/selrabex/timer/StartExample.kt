package com.selrabex.timer

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: launches MainActivity in Robolectric, the app's host, and writes what the
 * screen shows to target/screenshots/home.png (README: `mvn -B test -Dtest=StartExample`).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun showsHomeScreen() {
        // The app's own resources resolve through the ids that res/values/public.xml pins.
        assertEquals("Grow", rule.activity.getString(R.string.app_name))
        rule.onNodeWithText("Tabata").assertExists()
        val file = File("target/screenshots/home.png").apply { parentFile.mkdirs() }
        file.outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
