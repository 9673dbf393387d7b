/*
 * STAND-IN, not the real server. The app's copilot server does speech recognition, translation and
 * language-model work, and none of that can be had here; this plain stand-in only speaks the app's
 * WebSocket protocol on a loopback port, for the tests and the launcher. It answers "start" with
 * "ready" and mode {stt: "mock", llm: "mock"}; a demo start plays a short prepared conversation that
 * names the user; audio frames are measured (seconds, loudness), not transcribed; "intent", "ask" and
 * "stop" get answers built from the lines, question and session they name.
 */
package com.raltenor.meetingcopilot.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/** Each prepared demo message goes out [stepMillis] after the one before. */
class StubServer(private val stepMillis: Long = 700) : Closeable {
    private val server = MockWebServer()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-server").apply { isDaemon = true } }
    private val sockets = CopyOnWriteArrayList<WebSocket>()

    /** The ws:// address to save as the app's server address. */
    val url: String get() = server.url("/live").toString().replaceFirst("http", "ws")

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse.Builder().webSocketUpgrade(Session()).build()
        }
        server.start(InetAddress.getLoopbackAddress(), 0)
        return this
    }

    override fun close() {
        timer.shutdownNow()
        sockets.forEach { it.close(1001, "server closing") }  // the server's close waits for open sockets
        server.close()
    }

    private class Line(val speaker: String, val text: String, var question: Boolean = false)

    private inner class Session : WebSocketListener() {
        private lateinit var ws: WebSocket
        private val lines = LinkedHashMap<String, Line>()
        private val script = ArrayDeque<JsonObject>()
        private var paused = false
        private var answers = 0; private var lastAnswer = ""
        private var topic = ""
        private var ticks: ScheduledFuture<*>? = null
        private var audioBytes = 0L; private var segment = 0; private var squares = 0.0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket; sockets += webSocket
            ticks = timer.scheduleAtFixedRate({ synchronized(this) { if (!paused) script.removeFirstOrNull()?.let(::emit) } },
                stepMillis, stepMillis, TimeUnit.MILLISECONDS)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = Json.parseToJsonElement(text).jsonObject
            synchronized(this) {
                when (m.str("type")) {
                    "start" -> start(m)
                    "pause" -> paused = true
                    "resume" -> paused = false
                    "intent" -> lines[m.str("utteranceId")]?.let { answer(m.str("utteranceId"), it, m.str("intent"), m.str("length")) }
                    "ask" -> ask(m.str("requestId"), m.str("text"))
                    "stop" -> { ticks?.cancel(false); emit(report()); ws.close(1000, "stopped") }
                }
            }
        }

        /** Audio is measured, not transcribed: every second of it becomes a line with its loudness. */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString): Unit = synchronized(this) {
            if (paused) return@synchronized
            val b = bytes.toByteArray()
            for (i in 0 until b.size - 1 step 2) {
                val sample = (b[i].toInt() and 0xff) or (b[i + 1].toInt() shl 8)
                squares += sample.toDouble() * sample
            }
            audioBytes += b.size; segment += b.size
            if (segment >= BYTES_PER_SECOND) {
                val rms = sqrt(squares / (segment / 2))
                val db = if (rms < 1) -96 else (20 * log10(rms / 32768)).toInt()
                emit(transcript("a${audioBytes / BYTES_PER_SECOND}", "other", "소리 %.1f초 · 평균 음량 %d dBFS".format(segment / BYTES_PER_SECOND.toDouble(), db), true, "ko"))
                segment = 0; squares = 0.0
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = closed()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = closed()
        private fun closed() { ticks?.cancel(false); sockets -= ws }

        private fun start(m: JsonObject) {
            emit(buildJsonObject { put("type", "ready"); putJsonObject("mode") { put("stt", "mock"); put("llm", "mock") } })
            val profile = m["profile"]?.jsonObject
            val name = profile?.get("names")?.jsonArray?.firstOrNull()?.jsonPrimitive?.content ?: "there"
            if (m["demo"]?.jsonPrimitive?.content != "true") return
            script += transcript("o1", "other", "Okay, let's get", false)
            script += transcript("o1", "other", "Okay, let's get started with the launch plan.", true)
            script += buildJsonObject { put("type", "translation"); put("id", "o1"); put("text", "좋아요, 출시 계획부터 시작하죠.") }
            script += buildJsonObject { put("type", "topic"); put("text", "출시 계획") }
            script += transcript("m1", "me", "Sounds good, I have numbers ready.", true)
            script += transcript("o2", "other", "$name, could you", false)
            script += transcript("o2", "other", "$name, could you walk us through the timeline?", true)
            script += buildJsonObject { put("type", "translation"); put("id", "o2"); put("text", "$name, 일정을 설명해 주시겠어요?") }
            script += buildJsonObject { put("type", "question"); put("id", "o2") }
        }

        /** Sends a message and keeps what the session must remember of it. */
        private fun emit(m: JsonObject) {
            val id = m.str("id")
            when (m.str("type")) {
                "transcript" -> if (m["final"]?.jsonPrimitive?.content == "true") lines[id] = Line(m.str("speaker"), m.str("text"))
                "topic" -> topic = m.str("text")
                "question" -> lines[id]?.let { it.question = true; answer(id, it, "auto", "normal") }
            }
            ws.send(m.toString())
        }

        /** An answer built from the line it answers, its intent and its length, streamed in two parts. */
        private fun answer(lineId: String, line: Line, intent: String, length: String) {
            val keywords = line.text.split(Regex("[^A-Za-z']+")).filter { it.length > 3 }.sortedByDescending { it.length }.take(3)
            val (opener, openerKo) = when (intent) {
                "agree" -> "Yes, that works for me." to "네, 저는 좋아요."
                "decline" -> "I'm afraid I can't commit to that yet." to "아직은 약속드리기 어려워요."
                "clarify" -> "Could you tell me a bit more about what you need?" to "어떤 부분이 필요하신지 조금 더 말씀해 주시겠어요?"
                else -> "Sure, happy to." to "네, 좋아요."
            }
            val about = if (keywords.isEmpty()) "" to "" else
                " About ${keywords.joinToString(" and ")}, I'll share the details." to " ${keywords.joinToString(", ")} 관련해서 자세히 말씀드릴게요."
            val more = " Let me know if anything is unclear." to " 궁금한 점이 있으면 말씀해 주세요."
            val parts = when (length) { "short" -> listOf(opener to openerKo); "long" -> listOf(opener to openerKo, about, more); else -> listOf(opener to openerKo, about) }
            val text = parts.joinToString("") { it.first }; val textKo = parts.joinToString("") { it.second }
            val answerId = "ans${++answers}"; lastAnswer = text
            for (done in listOf(false, true)) ws.send(buildJsonObject {
                put("type", "answer"); put("answerId", answerId); put("utteranceId", lineId)
                put("intent", intent); put("length", length)
                putJsonArray("keywords") { keywords.forEach { add(JsonPrimitive(it)) } }
                put("text", if (done) text else opener); put("textKo", if (done) textKo else openerKo); put("done", done)
            }.toString())
        }

        /** A reply built from the question and the lines that share a word with it. */
        private fun ask(requestId: String, question: String) {
            val words = question.lowercase().split(Regex("\\W+")).filter { it.length > 2 }.toSet()
            val related = lines.values.filter { l -> l.text.lowercase().split(Regex("\\W+")).any { it in words } }
            val head = "“$question”에 대해: 지금까지 ${lines.size}개 문장을 들었어요."
            val body = if (related.isEmpty()) " 관련된 발언은 아직 없어요."
                else " 관련된 발언: " + related.joinToString(" / ") { it.text }
            for (done in listOf(false, true)) ws.send(buildJsonObject {
                put("type", "ai"); put("requestId", requestId); put("text", if (done) head + body else head); put("done", done)
            }.toString())
        }

        /** A report from what the session held: its lines, topic, questions and my answers. */
        private fun report() = buildJsonObject {
            put("type", "report")
            val seconds = audioBytes / BYTES_PER_SECOND
            put("summary", "${lines.size}개 문장을 들었어요" + (if (topic.isEmpty()) "" else ". 주제: $topic") +
                (if (seconds > 0) ". 소리 ${seconds}초" else "") + ".")
            putJsonArray("decisions") { lines.values.filter { "let's" in it.text.lowercase() }.forEach { add(JsonPrimitive(it.text)) } }
            putJsonArray("actions") { lines.values.filter { it.question }.forEach { add(JsonPrimitive("답하기: ${it.text}")) } }
            putJsonArray("feedback") {
                lines.values.filter { it.speaker == "me" }.forEach { l ->
                    add(buildJsonObject {
                        put("said", l.text); put("better", lastAnswer.ifEmpty { l.text })
                        put("why", if (lastAnswer.isEmpty()) "추천 답변이 없어 그대로 두었어요." else "추천 답변의 표현을 참고해 보세요.")
                    })
                }
            }
        }

        private fun transcript(id: String, speaker: String, text: String, final: Boolean, lang: String = "en") = buildJsonObject {
            put("type", "transcript"); put("id", id); put("speaker", speaker); put("text", text)
            put("final", final); put("lang", lang); put("ts", System.currentTimeMillis())
        }
    }

    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content ?: ""

    private companion object { const val BYTES_PER_SECOND = 32_000 }  // 16 kHz, 16-bit mono
}
