package com.raltenor.meetingcopilot.live

/** UI 상태. reduce()가 protocol에서 만든다. */
data class LiveState(
    val conn: Conn = Conn.Idle,
    val demo: Boolean = false,
    val meetingLang: String = "en",
    val mock: Boolean = false,
    val startedAt: Long = 0L,
    val utterances: List<Utterance> = emptyList(),
    /** 실시간 주제 */
    val topic: String? = null,
    val answer: Answer? = null,
    /** 자동 답변과 별개인 AI 직접 질의 결과 */
    val ai: AiReply? = null,
    val report: Report? = null,
    val error: String? = null,
)
