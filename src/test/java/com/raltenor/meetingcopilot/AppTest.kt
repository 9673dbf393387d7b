package com.raltenor.meetingcopilot

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.raltenor.meetingcopilot.data.Profile
import com.raltenor.meetingcopilot.data.ProfileStore
import com.raltenor.meetingcopilot.live.LiveService
import com.raltenor.meetingcopilot.live.LiveSession
import com.raltenor.meetingcopilot.stubs.StubServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockWebServer
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = ProfileStore(rule.activity.applicationContext)
    private val stub = StubServer(stepMillis = 100).start()

    @After fun clear() {
        LiveSession.reset()
        runBlocking { store.save(Profile()) }
        stub.close()
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    private fun onboard(names: String) {
        waitFor("시작하기")
        click("시작하기")
        rule.onNodeWithText("다음").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput(names)
        click("다음")
        click("B2")
        click("다음")
        click("한국어 미팅")
        click("다음")
    }

    @Test fun onboardingLaterShowsHomeAndKeepsProfile() {
        onboard(" , Mina, Lee")
        click("나중에 할게요")
        waitFor("Mina님")
        rule.onNodeWithText("한국어 미팅 · 영어 수준 B2").assertExists()
        rule.activityRule.scenario.recreate()
        waitFor("Mina님")
    }

    @Test fun trialFromOnboardingRunsLiveScreenToReport() {
        runBlocking { store.save(Profile(serverUrl = stub.url)) }
        onboard("Mina")
        click("체험 시작")
        // The stand-in's prepared conversation: a translated line, a question that names the user, an answer.
        waitFor("좋아요, 출시 계획부터 시작하죠.")
        waitFor("Mina, could you walk us through the timeline?")
        waitFor("Sure, happy to. About")
        rule.onNodeWithText("시험 모드").assertExists()
        assertNull(shadowOf(rule.activity.application).nextStartedService)
        click("거절")  // sends an intent message; the server answers with that intent
        waitFor("I'm afraid I can't commit")
        rule.onNodeWithText("AI에게 묻기").performTextInput("timeline")
        rule.onNodeWithText("묻기").performClick()
        waitFor("관련된 발언: Mina, could you walk us through the timeline?")
        click("종료")
        waitFor("체험 리포트")
        rule.onNodeWithText("답하기: Mina, could you walk us through the timeline?", substring = true).assertExists()
        click("홈으로")
        waitFor("Mina님")
    }

    @Test fun meetingAsksForMicAndStreamsAudio() {
        val server = MockWebServer()
        val recorder = Recorder()
        server.enqueue(upgrade(recorder))
        server.start()
        runBlocking { store.save(Profile(true, listOf("Mina"), serverUrl = server.wsUrl)) }
        waitFor("미팅 시작")
        click("미팅 시작")
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.RECORD_AUDIO in asked.requestedPermissions)
        rule.activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        waitFor("마이크를 허용해야")

        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        silentMicrophone()
        click("미팅 시작")
        // Robolectric records the start; the test plays the host and runs the service.
        val started = shadowOf(rule.activity.application).nextStartedService
        assertEquals(LiveService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(LiveService::class.java, started).create().startCommand(0, 1)
        assertTrue((recorder.next() as String).contains("\"demo\":false"))
        assertTrue(recorder.next() is ByteString)
        service.destroy()
        LiveSession.reset()
        server.close()
    }

    @Test fun homeSavesServerAddressRunsDemoAndRedoesOnboarding() {
        runBlocking { store.save(Profile(true, listOf("Mina"))) }
        waitFor("서버 주소 저장")
        rule.onNodeWithText("서버 주소").performTextReplacement(stub.url)
        click("서버 주소 저장")
        rule.waitUntil(5_000) { runBlocking { store.profile.first().serverUrl } == stub.url }
        click("체험해 보기")
        waitFor("Mina, could you walk us through the timeline?")
        click("종료")
        waitFor("체험 리포트")
        click("홈으로")
        click("처음 질문 다시 답하기")
        waitFor("시작하기")
    }

    @Test fun profileStoreResplitsNamesAndDefaultsBlankAddress() = runBlocking {
        store.save(Profile(true, listOf("Lee, J", "Mina"), serverUrl = " "))
        val saved = store.profile.first()
        assertEquals(listOf("Lee", "J", "Mina"), saved.names)
        assertEquals(Profile().serverUrl, saved.serverUrl)
    }
}
