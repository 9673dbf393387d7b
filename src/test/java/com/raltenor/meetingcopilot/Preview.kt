package com.raltenor.meetingcopilot

import android.Manifest
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.raltenor.meetingcopilot.data.ProfileStore
import com.raltenor.meetingcopilot.live.LiveService
import com.raltenor.meetingcopilot.live.LiveSession
import com.raltenor.meetingcopilot.stubs.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Starts the app for a person; not a test (no "Test" in the name, so a plain `mvn test` skips it).
 * It runs the stand-in server (stubs/) on a loopback port, points the saved server address at it and
 * follows the steps of -Dpreview, split by ';': click=TEXT, type=FIELD:TEXT (a field by its label or
 * placeholder), grant (the microphone), wait=MS, shot (target/preview-N.png).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Preview {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private var service: ServiceController<LiveService>? = null

    @Test fun preview() = StubServer().start().use { stub ->
        val app = rule.activity.application
        runBlocking { ProfileStore(app).run { save(profile.first().copy(serverUrl = stub.url)) } }
        silentMicrophone()
        rule.waitUntil(10_000) { rule.onAllNodes(hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        var shots = 0
        for (step in (System.getProperty("preview") ?: "shot").split(';')) {
            val (cmd, arg) = (step.split('=', limit = 2) + "").let { it[0] to it[1] }
            when (cmd) {
                "click" -> node(arg).performClick()
                "type" -> arg.split(':', limit = 2).let { node(it[0]).performTextInput(it[1]) }
                "grant" -> shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                "wait" -> repeat(arg.toInt() / 50) { Thread.sleep(50); rule.mainClock.advanceTimeBy(50) }
                "shot" -> File("target/preview-${shots++}.png").also { f ->
                    f.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("preview: wrote ${f.absolutePath}")
                }
            }
            rule.waitForIdle()
            host()
        }
        service?.destroy()
        LiveSession.reset()
    }

    /** Exact text first, else a part of it; waits for the screen to show it (the profile saves in the background). */
    private fun node(text: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(text, substring = rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
    }

    /** Robolectric records the services the app starts and stops; this runs them as Android would. */
    private fun host() {
        val app = shadowOf(rule.activity.application)
        while (app.nextStoppedService != null) { service?.destroy(); service = null }
        app.nextStartedService?.let { service = Robolectric.buildService(LiveService::class.java, it).create().startCommand(0, 1) }
    }
}
