package com.raltenor.meetingcopilot

import com.raltenor.meetingcopilot.live.Conn
import com.raltenor.meetingcopilot.live.Feedback
import com.raltenor.meetingcopilot.live.LiveState
import com.raltenor.meetingcopilot.live.reduce
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {
    private fun run(vararg messages: String, from: LiveState = LiveState(conn = Conn.Live)) =
        messages.fold(from) { s, m -> reduce(s, Json.parseToJsonElement(m).jsonObject) }

    @Test fun transcriptLines() {
        val s = run(
            """{"type":"transcript","id":"a","speaker":"other","text":"Hel","final":false,"ts":5}""",
            """{"type":"transcript","id":"b","speaker":"other","text":"Next","final":true}""",
            """{"type":"translation","id":"a","text":"안녕"}""",
            """{"type":"question","id":"a"}""",
            """{"type":"transcript","id":"a","speaker":"other","text":"Hello?","final":true}""",
        )
        assertEquals(listOf("Hello?", "Next"), s.utterances.map { it.text })  // replaced in place
        val a = s.utterances[0]
        assertEquals(true, a.final); assertEquals("안녕", a.translation); assertEquals(true, a.isQuestion); assertEquals(5L, a.ts)

        val answer = """{"type":"answer","answerId":"x","utteranceId":"a","text":"Sure","done":true}"""
        val answered = run(answer)
        assertEquals("auto", answered.answer?.intent); assertEquals("normal", answered.answer?.length)
        assertNotNull(run("""{"type":"transcript","id":"c","speaker":"other","text":"Ok","final":true}""", from = answered).answer)
        assertNull(run("""{"type":"transcript","id":"c","speaker":"me","text":"Ok","final":true}""", from = answered).answer)
    }

    @Test fun sessionMessages() {
        val s = run(
            """{"type":"ready","mode":{"stt":"mock","llm":"real"}}""",
            """{"type":"topic","text":"Launch"}""",
            """{"type":"topic","text":"  "}""",
            """{"type":"error","code":"busy"}""",
        )
        assertEquals(true, s.mock); assertEquals("Launch", s.topic); assertEquals("busy", s.error)
        assertEquals(Conn.Paused, run("""{"type":"ready"}""", from = LiveState(conn = Conn.Paused)).conn)
        val ended = run("""{"type":"report","summary":"S","decisions":["d"],"feedback":[{"said":"a","better":"b"}]}""", from = s)
        assertEquals(Conn.Ended, ended.conn)
        assertEquals(listOf(Feedback("a", "b", "")), ended.report?.feedback)
        assertEquals(emptyList<String>(), ended.report?.actions)
    }
}
