/*
 * Runs a single live audio session against a server over one WebSocket and folds everything the
 * server sends into a shared state flow. start builds the start message and calls connect, which
 * opens a socket whose listener sends that message on open and passes each incoming JSON object
 * through reduce into the state. Closes and failures go to dropped, which schedules a reconnect
 * with growing delays until the retry limit is reached. Every field except the flow and the
 * request counter is guarded by lock, and the generation counter retires stale sockets, retries
 * and timers whenever start, stop, reset or a newer attempt bumps it.
 */
package com.raltenor.meetingcopilot.live

import android.os.Handler
import android.os.Looper
import com.raltenor.meetingcopilot.BuildConfig
import com.raltenor.meetingcopilot.data.Profile
import java.util.concurrent.TimeUnit
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString

/** Process-wide live session: streams audio over a WebSocket and
 *  reduces the server's messages into [state]. */
object LiveSession {
    private val _state = MutableStateFlow(LiveState())
    val state: StateFlow<LiveState> = _state

    /**
     * Counter behind ask's request ids, so asks send q1, q2 and so on; neither start nor reset
     * sets it back to zero.
     */
    private var requestSeq = 0
    /** True while a session is connecting, live or reconnecting. */
    fun isRecording(): Boolean = _state.value.conn.let {
        // Paused, Ending and the terminal states count as not recording.
        it == Conn.Live || it == Conn.Reconnecting || it == Conn.Connecting
    }

    private val client = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS) // keeps the connection alive through silences
        .build()
    /**
     * Reconnect delays and the stop timeout are posted here, so their checks run on the main
     * thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()

    private var url = ""; private var startMessage = ""
    /**
     * open is true only after onOpen of the current generation; ws can be set while open is still
     * false, before the handshake finishes.
     */
    private var ws: WebSocket? = null; private var open = false
    private val pending = ArrayDeque<ByteArray>()
    private var pendingBytes = 0
    /**
     * retries counts drops since the last successful open; generation names the one attempt whose
     * callbacks are still allowed to act.
     */
    private var retries = 0; private var generation = 0

    private const val MAX_RETRIES = 8

    fun start(serverUrl: String, profile: Profile, demo: Boolean) {
        synchronized(lock) {
            // Retiring the old attempt first means its late callbacks see a changed generation and
            // return without touching the new session.
            closeSocket()
            url = serverUrl; retries = 0
            pending.clear(); pendingBytes = 0
            // Built once per start and resent by onOpen on every reconnect.
            startMessage = buildJsonObject {
                put("type", "start")
                putJsonObject("profile") {
                    putJsonArray("names") { profile.names.forEach { add(JsonPrimitive(it)) } }
                    put("level", profile.level)
                    put("meetingLang", profile.meetingLang)
                }
                put("sampleRate", 16000)
                put("demo", demo)
            }.toString()
        }
        // The whole state is replaced, so any answer, reply or error from an earlier session
        // disappears.
        _state.value = LiveState(
            conn = Conn.Connecting, demo = demo, meetingLang = profile.meetingLang,
            startedAt = System.currentTimeMillis())
        connect()
    }

    private fun connect() {
        val gen = synchronized(lock) { ++generation }
        // An invalid server URL becomes a visible error instead of a crash.
        val request = try {
            Request.Builder().url(url).apply {
                if (BuildConfig.SERVER_TOKEN.isNotEmpty()) {
                    header("Authorization", "Bearer ${BuildConfig.SERVER_TOKEN}")
                }
            }.build()
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws IllegalArgumentException for a malformed URL; the session
            // fails at once with no retry.
            _state.update { it.copy(conn = Conn.Failed, error = "서버 주소가 올바르지 않아요: $url") }
            return
        }
        // Each attempt is tied to its generation: anything that bumps
        // `generation` retires the attempt, so a stale socket does nothing.
        val attempt = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
                if (gen != generation) return@synchronized
                open = true; retries = 0
                // The start message goes out before the buffered audio, so the server always
                // receives the profile before any sound.
                webSocket.send(startMessage)
                while (pending.isNotEmpty()) webSocket.send(pending.removeFirst().toByteString())
                pendingBytes = 0
                if (_state.value.conn == Conn.Paused) webSocket.send("""{"type":"pause"}""") // a mid-outage pause survives the reconnect
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (gen != generation) return
                // Frames that are not valid JSON, or not a JSON object, are dropped silently.
                val msg = try { Json.parseToJsonElement(text).jsonObject } catch (e: Exception) { return }
                _state.update { reduce(it, msg) }
            }
            // Answering the server's close lets onClosed run; okhttp does not answer it by itself.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            // A normal close takes the same path as a dropped connection, so it reconnects unless
            // the session is ending or already finished.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = dropped(gen)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // These statuses are terminal; anything else goes through the retry path.
                val status = response?.code
                val reason = when (status) {
                    401 -> "이 앱 버전은 서버에 접속할 수 없어요. 최신 버전을 설치해 주세요."
                    429 -> "오늘 사용할 수 있는 시간을 모두 썼어요. 내일 다시 이용해 주세요."
                    503 -> "지금 이용자가 많아요. 잠시 뒤에 다시 시도해 주세요."
                    else -> null
                }
                // A failure with no HTTP response, such as a network error, has a null status and
                // is retried.
                if (reason == null) { dropped(gen); return }
                synchronized(lock) { if (gen != generation) return; open = false; ws = null }
                _state.update {
                    // A terminal status during Ending still counts as a normal end, without an
                    // error.
                    if (it.conn == Conn.Ending) it.copy(conn = Conn.Ended)
                    else it.copy(conn = Conn.Failed, error = reason)
                }
            }
        })
        synchronized(lock) {
            // Never overwrite the socket of a newer attempt.
            if (gen == generation) ws = attempt else attempt.cancel()
        }
    }

    private fun dropped(gen: Int) {
        val delay: Long
        synchronized(lock) {
            if (gen != generation) return
            open = false; ws = null
            when (_state.value.conn) {
                // Sessions that are finished or never started do not reconnect.
                Conn.Idle, Conn.Ended, Conn.Failed -> return
                Conn.Ending -> { _state.update { it.copy(conn = Conn.Ended) }; return }
                else -> {}
            }
            if (retries >= MAX_RETRIES) {
                _state.update { it.copy(conn = Conn.Failed, error = "서버에 연결할 수 없어요. 네트워크와 서버 주소를 확인해 주세요.") }
                return
            }
            // The delay doubles from 500 ms and caps at 8000 ms: 500, 1000, 2000, 4000, then 8000
            // four times. That adds up to 39.5 s of waiting before the eighth retry fails.
            delay = minOf(500L shl retries, 8000L); retries++
        }
        // A paused session keeps its Paused state while reconnecting, so onOpen can send the pause
        // again.
        _state.update { if (it.conn != Conn.Paused) it.copy(conn = Conn.Reconnecting) else it }
        main.postDelayed({
            // start, stop or reset may have run during the delay, so the generation and state are
            // checked again before reconnecting.
            if (gen == generation && (_state.value.conn == Conn.Reconnecting || _state.value.conn == Conn.Paused)) connect()
        }, delay)
    }

    /** Cap on audio buffered while the socket is down; the oldest
     *  chunks are dropped first. */
    private const val MAX_PENDING_BYTES = 960_000

    fun sendAudio(chunk: ByteArray) {
        // While paused, audio is thrown away, not buffered.
        if (_state.value.conn == Conn.Paused) return
        synchronized(lock) {
            val socket = ws
            if (!open || socket == null) {
                pending.addLast(chunk); pendingBytes += chunk.size
                // The oldest chunks are removed until the total is at or below the cap. A single
                // chunk larger than the cap empties the queue, the new chunk included, leaving
                // pendingBytes at 0.
                while (pendingBytes > MAX_PENDING_BYTES && pending.isNotEmpty()) pendingBytes -= pending.removeFirst().size
            } else socket.send(chunk.toByteString())
        }
    }

    /**
     * Unlike audio, control messages are not buffered; with the socket down they are dropped.
     */
    private fun send(json: JsonObject) = synchronized(lock) {
        if (open) ws?.send(json.toString())
    }

    fun requestAnswer(utteranceId: String, intent: String, length: String) {
        send(buildJsonObject { put("type", "intent"); put("utteranceId", utteranceId); put("intent", intent); put("length", length) })
    }

    fun ask(text: String) {
        val requestId = "q${++requestSeq}"
        _state.update { it.copy(ai = AiReply(requestId, "", false)) }
        send(buildJsonObject { put("type", "ask"); put("requestId", requestId); put("text", text) })
    }

    fun dismissAnswer() { _state.update { it.copy(answer = null) } }
    fun dismissAi() { _state.update { it.copy(ai = null) } }

    fun pause() {
        // A pause is accepted only while Live, so pausing during Connecting or Reconnecting is
        // ignored.
        if (_state.value.conn != Conn.Live) return
        _state.update { it.copy(conn = Conn.Paused) }
        send(buildJsonObject { put("type", "pause") })
    }

    fun resume() {
        if (_state.value.conn != Conn.Paused) return
        // With the socket down, resuming means reconnecting rather than going live.
        val live = synchronized(lock) { open }
        // The resume message below reaches the server only if the socket is open. After a
        // reconnect, onOpen sends pause only for a paused state, so the server resumes by default.
        _state.update { it.copy(conn = if (live) Conn.Live else Conn.Reconnecting) }
        send(buildJsonObject { put("type", "resume") })
    }

    /** Stop asks the server to end the session; a backstop timer
     *  closes the socket if it is still ending after the timeout. */
    private const val REPORT_TIMEOUT_MS = 20_000L
    fun stop() {
        // With no open socket there is no one to report to, so the session ends at once.
        if (!synchronized(lock) { open }) {
            synchronized(lock) { closeSocket() }
            _state.update { it.copy(conn = Conn.Ended) }
            return
        }
        _state.update { it.copy(conn = Conn.Ending, answer = null) }
        send(buildJsonObject { put("type", "stop") })
        val stamp = generation
        main.postDelayed({
            // If the server closes first, dropped moves Ending to Ended and this timer finds
            // nothing to do.
            if (stamp == generation && _state.value.conn == Conn.Ending) {
                synchronized(lock) { closeSocket() }
                _state.update { it.copy(conn = Conn.Ended) }
            }
        }, REPORT_TIMEOUT_MS)
    }

    fun reset() {
        synchronized(lock) { closeSocket() }
        // The default state returns the session to Idle.
        _state.value = LiveState()
    }

    /**
     * Callers hold lock. Bumping generation first turns this socket's own onClosed or onFailure
     * into a stale callback, so closing on purpose never triggers a reconnect.
     */
    private fun closeSocket() { generation++; open = false; ws?.close(1000, null); ws = null }
}
