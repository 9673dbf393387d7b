package com.raltenor.meetingcopilot

import android.os.Looper
import com.raltenor.meetingcopilot.data.Profile
import com.raltenor.meetingcopilot.live.Conn
import com.raltenor.meetingcopilot.live.LiveSession
import java.time.Duration
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveSessionTest {
    private val server = MockWebServer().apply { start() }
    private val profile = Profile(true, listOf("Mina"))

    @After fun close() {
        LiveSession.reset()
        server.close()
    }

    /** Runs the main looper, [step] of fake time at a go, until [done] holds. */
    private fun until(step: Duration = Duration.ZERO, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "still ${LiveSession.state.value}" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(step)
        }
    }

    private val conn get() = LiveSession.state.value.conn
    private val error get() = LiveSession.state.value.error

    @Test fun invalidAddressAndRefusalFailWithTheirMessage() {
        LiveSession.start("not a server", profile, demo = true)
        assertEquals(Conn.Failed, conn)
        assertEquals("서버 주소가 올바르지 않아요: not a server", error)
        server.enqueue(MockResponse.Builder().code(429).build())
        LiveSession.start(server.wsUrl, profile, demo = true)
        until(Duration.ofSeconds(1)) { conn == Conn.Failed }
        assertEquals("오늘 사용할 수 있는 시간을 모두 썼어요. 내일 다시 이용해 주세요.", error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, server.requestCount)  // a refusal is not retried
    }

    @Test fun dropReconnectsAndSendsStartBeforeBufferedAudio() {
        val first = Recorder { ws, text -> if ("\"start\"" in text) ws.close(1001, "going away") }
        val second = Recorder()
        server.enqueue(upgrade(first))
        server.enqueue(upgrade(second))
        LiveSession.start(server.wsUrl, profile, demo = false)
        assertTrue((first.next() as String).contains("\"start\""))
        until { conn == Conn.Reconnecting }
        LiveSession.sendAudio(byteArrayOf(1, 2, 3))
        until(Duration.ofMillis(500)) { second.got.isNotEmpty() }
        assertTrue((second.next() as String).contains("\"start\""))
        assertEquals(byteArrayOf(1, 2, 3).toByteString(), second.next() as ByteString)
    }

    @Test fun eightFailedRetriesFailTheSession() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().code(500).build()
        }
        LiveSession.start(server.wsUrl, profile, demo = false)
        until(Duration.ofSeconds(8)) { conn == Conn.Failed }
        assertEquals(9, server.requestCount)
        assertEquals("서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요.", error)
    }

    @Test fun stopEndsAtOnceWithoutSocketAndAfterTimeoutWithoutReport() {
        val silent = Recorder()
        server.enqueue(MockResponse.Builder().code(500).build())
        server.enqueue(upgrade(silent))
        LiveSession.start(server.wsUrl, profile, demo = false)
        until { conn == Conn.Reconnecting }
        LiveSession.stop()
        assertEquals(Conn.Ended, conn)

        LiveSession.start(server.wsUrl, profile, demo = false)
        assertTrue((silent.next() as String).contains("\"start\""))
        LiveSession.stop()
        assertEquals(Conn.Ending, conn)
        assertEquals("""{"type":"stop"}""", silent.next())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(19_900))
        assertEquals(Conn.Ending, conn)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(Conn.Ended, conn)
    }
}
