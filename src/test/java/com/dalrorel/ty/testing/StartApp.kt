/*
 * Runs the app once under Robolectric to look at its first screen, asserting nothing. It launches
 * with consent taken from a system property, lets the app's clocks run, then prints screenTexts
 * and draws the decor view into a PNG file.
 */
package com.dalrorel.ty.testing

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README, "Start"): the backend stand-in on 127.0.0.1, then MainActivity with
 * DalrorelApplication under Robolectric as the host, on a fresh install (the consent sheet shows) or, with
 * -Dstart.privacyAccepted=true, on a device where the user has agreed before. After a few seconds of the app's
 * time it prints the texts the screen shows and saves a screenshot to target/start-screen.png. The test run
 * leaves it out (app/pom.xml); run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class StartApp : AppTest() {
    @Test
    fun start() {
        // The launch screen is on only when the server's seeded switch is above zero.
        launch(System.getProperty("start.privacyAccepted") == "true", launchScreen = server.state.launchScreenEnabled > 0)
        val settled = System.currentTimeMillis() + 3_000
        // Polls for 3 s of real time; each pass moves the app's clocks by 50 ms, so the app
        // advances further than that.
        waitUntil { System.currentTimeMillis() > settled }
        println("==== the screen shows ====")
        screenTexts().forEach { println("  $it") }
        val file = File("target/start-screen.png").absoluteFile
        scenario!!.onActivity { activity ->
            val view = activity.window.decorView
            // Native graphics mode makes draw produce real pixels. At xhdpi the 360 by 780 dp
            // screen is 720 by 1560 px.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("==== screenshot: $file ====")
    }
}
