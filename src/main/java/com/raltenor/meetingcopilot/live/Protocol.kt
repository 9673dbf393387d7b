/*
 * Turns each incoming server JSON message into a new LiveState, choosing the branch by its "type"
 * field and leaving the state unchanged for unknown types. The str and bool helpers read fields
 * leniently, so a missing or wrongly typed field becomes "" or false. A transcript message creates
 * or replaces an utterance by id. Later translation and question messages with the same id patch
 * that utterance in place.
 */
package com.raltenor.meetingcopilot.live

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A missing key, a non-primitive value or a JSON null all yield "", which lets callers apply
 * ifEmpty defaults.
 */
private fun str(o: JsonObject, key: String): String = (o[key] as? JsonPrimitive)?.contentOrNull ?: ""
private fun bool(o: JsonObject, key: String): Boolean = (o[key] as? JsonPrimitive)?.booleanOrNull ?: false
private fun strings(o: JsonObject, key: String): List<String> =
    (o[key] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList()

/**
 * 순수 리듀서 — 서버 메시지를 UI 상태로 매핑.
 */
fun reduce(s: LiveState, m: JsonObject): LiveState = when (str(m, "type")) {
    "ready" -> {
        // The mode object is optional; without it mock becomes false.
        val mode = m["mode"] as? JsonObject
        s.copy(
            // 일시정지/종료 중에는 Live 로 덮어쓰지 않는다
            conn = when (s.conn) { Conn.Paused -> Conn.Paused; Conn.Ending -> Conn.Ending; else -> Conn.Live },
            mock = mode != null && (str(mode, "stt") == "mock" || str(mode, "llm") == "mock"),
            error = null,
        )
    }
    "transcript" -> {
        val id = str(m, "id")
        // The previous entry supplies the fields a transcript message doesn't carry: translation,
        // isQuestion, and ts when the message has none.
        val prev = s.utterances.find { it.id == id }
        val u = Utterance(
            id = id, speaker = str(m, "speaker").ifEmpty { "other" }, text = str(m, "text"),
            final = bool(m, "final"), lang = str(m, "lang").ifEmpty { "en" },
            ts = m["ts"]?.jsonPrimitive?.longOrNull ?: prev?.ts ?: 0L,
            translation = prev?.translation, isQuestion = prev?.isQuestion ?: false,
        )
        // A new id is appended at the end; a known id is replaced at its position, so a partial
        // and then a final message with one id leave a single entry.
        val list = if (prev == null) s.utterances + u else s.utterances.map { if (it.id == id) u else it }
        // 내 최종 발화면 자동 답변 무효화
        val answer = if (u.speaker == "me" && u.final) null else s.answer
        s.copy(utterances = list, answer = answer)
    }
    "translation" -> {
        val id = str(m, "id")
        // A translation whose id matches no utterance changes nothing.
        s.copy(utterances = s.utterances.map { if (it.id == id) it.copy(translation = str(m, "text")) else it })
    }
    "question" -> {
        val id = str(m, "id")
        s.copy(utterances = s.utterances.map { if (it.id == id) it.copy(isQuestion = true) else it })
    }
    "answer" -> s.copy(
        answer = Answer(
            answerId = str(m, "answerId"), utteranceId = str(m, "utteranceId"),
            intent = str(m, "intent").ifEmpty { "auto" }, length = str(m, "length").ifEmpty { "normal" },
            keywords = strings(m, "keywords"), text = str(m, "text"), textKo = str(m, "textKo"),
            done = bool(m, "done"),
        ),
    )
    "ai" -> s.copy(ai = AiReply(str(m, "requestId"), str(m, "text"), bool(m, "done")))
    "topic" -> {
        // 빈 topic 은 마지막 유효 주제를 유지한다
        val t = str(m, "text")
        // ifBlank also rejects whitespace, so a topic of "  " keeps the previous topic.
        s.copy(topic = t.ifBlank { s.topic })
    }
    "report" -> s.copy(
        conn = Conn.Ended,
        report = Report(
            summary = str(m, "summary"), decisions = strings(m, "decisions"), actions = strings(m, "actions"),
            feedback = (m["feedback"] as? JsonArray)?.map { it.jsonObject }?.map { f ->
                Feedback(said = str(f, "said"), better = str(f, "better"), why = str(f, "why"))
            } ?: emptyList(),
        ),
    )
    "error" -> s.copy(error = str(m, "message").ifEmpty { str(m, "code") })
    else -> s
}
