/*
 * Builds the home screen and the post-meeting report screen from a Profile and a LiveState, and
 * sends every user action out through the callbacks it is given. Home's greeting is built from the
 * profile's first name, meeting language and level. A typed server address is held as a local
 * draft and handed to onServerUrl only when the save button is pressed. ReportScreen shows a
 * spinner while the connection is ending. After that it shows either the report's sections or an
 * error text, above a home button that stays fixed. Section and Bullets are private helpers that
 * style the report's cards and lists.
 */
package com.raltenor.meetingcopilot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raltenor.meetingcopilot.data.Profile
import com.raltenor.meetingcopilot.live.Conn
import com.raltenor.meetingcopilot.live.LiveState

/** 홈 — 미팅 시작과 안내 문구. */
@Composable
fun Home(
    profile: Profile, notice: String?,
    onStart: () -> Unit, onDemo: () -> Unit, onServerUrl: (String) -> Unit,
    onRedoOnboarding: () -> Unit,
) {
    // 저장된 서버 주소가 바뀌면 입력값을 다시 읽는다
    var serverDraft by rememberSaveable(profile.serverUrl) { mutableStateOf(profile.serverUrl) }
    // imePadding keeps the server field above the keyboard, and verticalScroll lets the whole
    // column scroll once the keyboard shrinks the space.
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Gap(12)
        // An empty names list gives an empty name, so the greeting then begins directly with "님,".
        Title("${profile.names.firstOrNull().orEmpty()}님,\n미팅을 시작할까요?")
        // A meetingLang with no key in LANG_LABEL, for example "ja", falls back to the English
        // meeting label.
        Body("${LANG_LABEL[profile.meetingLang] ?: "영어 미팅"} · 영어 수준 ${profile.level}")
        Gap(8)
        PrimaryButton("미팅 시작", Modifier.fillMaxWidth(), onClick = onStart)
        QuietButton("체험해 보기 (준비된 대화)", Modifier.fillMaxWidth(), minHeight = 52, onClick = onDemo)

        // Only null hides the notice; an empty string still adds a blank Text.
        if (notice != null) {
            Text(notice, color = Palette.warn, fontSize = 14.sp, lineHeight = 20.sp)
        }
        Body(
            "화상 미팅은 PC로 하고, 휴대폰을 스피커 가까이에 두세요." +
            " 같은 휴대폰에서 하는 통화 소리는 들을 수 없어요.",
        )
        // Typing changes only the local draft; the profile is untouched until the save button is
        // pressed.
        OutlinedTextField(
            value = serverDraft,
            onValueChange = { serverDraft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("서버 주소") },
            singleLine = true,
        )
        // The draft is passed as typed, with no trimming or validation here.
        QuietButton("서버 주소 저장", Modifier.fillMaxWidth(), onClick = { onServerUrl(serverDraft) })
        QuietButton("처음 질문 다시 답하기", Modifier.fillMaxWidth(), onClick = onRedoOnboarding)
    }
}

/**
 * Keys must match the codes stored in profile.meetingLang; any other code uses the fallback label
 * in Home.
 */
private val LANG_LABEL = mapOf("en" to "영어 미팅", "ko" to "한국어 미팅", "auto" to "영어·한국어 자동")

/** 세션 종료 후 리포트 화면 — 회의 요약·결정 사항·할 일 + 내 표현 피드백. */
@Composable
fun ReportScreen(s: LiveState, onHome: () -> Unit) {
    // 종료 처리 중에는 리포트 대신 진행 표시를 보여 준다.
    if (s.conn == Conn.Ending) {
        // The return below skips the report layout entirely while the connection state is Ending.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
                CircularProgressIndicator(color = Palette.accent)
                Body("미팅 리포트를 만들고 있어요")
            }
        }
        return
    }
    val report = s.report
    Column(Modifier.fillMaxSize().systemBarsPadding().padding(20.dp)) {
        // Weight 1f gives this scrolling column all the height left over, so the home button below
        // always stays visible at the bottom.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The demo flag only changes the title; the mock warning below is decided separately.
            Title(if (s.demo) "체험 리포트" else "미팅 리포트")
            if (s.mock) {
                // 시험 모드 리포트가 실제 리포트로 오인되지 않도록 하는 표식
                Text(
                    "시험 모드로 만든 견본 리포트예요. 실제 미팅 내용이 아닙니다.",
                    color = Palette.warn, fontSize = 13.sp,
                )
            }
            when {
                // A session error message takes precedence; the generic explanation is shown only
                // when error is null.
                report == null -> Body(
                    s.error ?: "이번에는 리포트를 받지 못했어요. 미팅이 너무 짧았거나 연결이 끊겼을 수 있어요.",
                )
                else -> {
                    // The summary card is always shown, even if its text is empty, while the three
                    // list sections appear only when they have items.
                    Section("요약") { Text(report.summary, color = Palette.text, fontSize = 16.sp, lineHeight = 24.sp) }
                    if (report.decisions.isNotEmpty()) Section("결정 사항") { Bullets(report.decisions) }
                    if (report.actions.isNotEmpty()) Section("할 일") { Bullets(report.actions) }
                    if (report.feedback.isNotEmpty()) Section("내 표현 피드백") {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            for (f in report.feedback) {
                                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                    Text(f.said, color = Palette.dim, fontSize = 15.sp)
                                    Text("→ ${f.better}", color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                    // The explanation line is dropped when why is empty, leaving
                                    // only the original and the improved phrasing.
                                    if (f.why.isNotEmpty()) Text(f.why, color = Palette.dim, fontSize = 13.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        PrimaryButton("홈으로", Modifier.fillMaxWidth(), onClick = onHome)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Palette.surface, border = BorderStroke(1.dp, Palette.line)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, color = Palette.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            content()
        }
    }
}

@Composable
private fun Bullets(items: List<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each item gets its own Text with a bullet prefix; an empty list leaves an empty column.
        for (it in items) Text("• $it", color = Palette.text, fontSize = 16.sp, lineHeight = 23.sp)
    }
}
