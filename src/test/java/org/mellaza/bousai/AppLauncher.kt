package org.mellaza.bousai

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, `mvn -q test -Dtest=AppLauncher` (surefire leaves it out of the test
 * run): starts the stub server, launches MainActivity under Robolectric (the app's host here),
 * prints the texts the screen shows and writes the screen to target/screen.png.
 * Options: -Dbousai.lang=en starts in that language; -Dbousai.pick=東京都/千代田区 first picks that
 * area with the manual area picker, as a user would.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val lang = System.getProperty("bousai.lang") ?: "ja"
        val scenario = Screen.launch("lang" to lang)
        System.getProperty("bousai.pick")?.split("/")?.let { (prefecture, municipality) ->
            compose.click(MainActivity.translate(lang, "manual"))
            compose.pickArea(lang, prefecture, municipality)
            compose.waitForText("$prefecture $municipality")
        }
        // Lets the fetches started at launch come back before the screen is read.
        repeat(20) { Thread.sleep(100); compose.waitForIdle() }
        println("== Bousai screen (stub server at ${System.getProperty("bousai.api")}):")
        compose.texts().forEach { println(it) }
        scenario.onActivity { writePng(it, File("target/screen.png")) }
        println("== screenshot: target/screen.png")
    }

    private fun writePng(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
