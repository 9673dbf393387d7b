package com.raltenor.meetingcopilot

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.robolectric.shadows.ShadowAudioRecord

/** Test server side of one WebSocket: keeps what it receives (text or bytes) and runs [onText]. */
class Recorder(private val onText: (WebSocket, String) -> Unit = { _, _ -> }) : WebSocketListener() {
    val got = LinkedBlockingQueue<Any>()
    @Volatile var socket: WebSocket? = null

    override fun onOpen(webSocket: WebSocket, response: Response) { socket = webSocket }
    override fun onMessage(webSocket: WebSocket, text: String) { got.put(text); onText(webSocket, text) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got.put(bytes) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }

    fun next(): Any = got.poll(10, TimeUnit.SECONDS) ?: error("nothing received")
}

fun upgrade(recorder: Recorder) = MockResponse.Builder().webSocketUpgrade(recorder).build()

val MockWebServer.wsUrl get() = url("/live").toString().replaceFirst("http", "ws")

/** The device's microphone for Robolectric's AudioRecord: silence, at the pace a real one delivers it. */
fun silentMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)  // 16 kHz, 16-bit mono: 32 bytes a millisecond
        return sizeInBytes
    }
})
