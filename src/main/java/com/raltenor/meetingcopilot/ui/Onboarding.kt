/*
 * Runs a five-step onboarding wizard that collects colleague names, a level code and a language
 * code, then hands a Profile to onDone. The step index and the three raw inputs live in
 * rememberSaveable state, so they survive configuration changes. The scrollable content area draws
 * from step, and the bottom button row moves step forward or back. Steps 1 to 3 enable their
 * forward button only once their input is filled. Only the final step calls onDone: with true for
 * the trial button and false for the later button.
 */
package com.raltenor.meetingcopilot.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.raltenor.meetingcopilot.data.Profile
import com.raltenor.meetingcopilot.data.parseNames

@Composable
fun Onboarding(onDone: (Profile, Boolean) -> Unit) {
    // step runs from 0 to 4, and any value above 3 falls into the else branches, which act as the
    // final step.
    var step by rememberSaveable { mutableIntStateOf(0) }
    var names by rememberSaveable { mutableStateOf("") }
    var level by rememberSaveable { mutableStateOf("") }
    var lang by rememberSaveable { mutableStateOf("") }
    // This is a lambda rather than a value, so the Profile is built from the inputs as they are at
    // click time. An empty level or lang falls back to B1 or en, though the gated buttons make
    // both non-empty before the final step.
    val profile = {
        Profile(
            true,
            parseNames(names),
            level.ifEmpty { "B1" },
            lang.ifEmpty { "en" }
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .padding(20.dp)
    ) {
        // Progress is (step + 1) / 5, so step 0 shows 0.2 and step 4 shows 1.0.
        LinearProgressIndicator(
            progress = { (step + 1) / 5f },
            modifier = Modifier.fillMaxWidth(),
            color = Palette.accent,
            trackColor = Palette.line
        )
        Spacer(Modifier.height(28.dp))

        // weight(1f) gives this scrollable area the space left over after the progress bar and
        // button row, which keeps the buttons pinned at the bottom.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            when (step) {
                0 -> {
                    Title("미팅에서 할 말을\n바로 띄워 드려요")
                    Body(
                        "상대가 한 말은 자막과 번역으로, 질문을 받으면 바로 말할 " +
                            "수 있는 답변으로 보여 드립니다. 질문 세 개만 답하면 1분 " +
                            "안에 체험할 수 있어요."
                    )
                }

                1 -> {
                    Title("동료들이 부르는\n영어 이름을 알려 주세요")
                    Body(
                        "미팅 중에 이름이 불리면 놓치지 않게 알려 드려요. " +
                            "여러 개면 쉼표로 구분해 주세요."
                    )
                    // The raw text is stored as typed; it is parsed into names only in the step-1
                    // button gate and in profile().
                    OutlinedTextField(
                        value = names,
                        onValueChange = { names = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("Alex, Jamie") },
                        singleLine = true
                    )
                }

                2 -> {
                    Title("영어 실력은\n어느 정도인가요?")
                    Body("추천 답변의 길이와 난이도를 여기에 맞춥니다.")
                    // Each option writes its code into level, and selected compares against that
                    // code, so only the last tapped option is highlighted.
                    LEVELS.forEach { (code, label) ->
                        QuietButton(
                            "$code · $label",
                            Modifier.fillMaxWidth(),
                            selected = level == code,
                            minHeight = 52,
                            onClick = { level = code }
                        )
                    }
                }

                3 -> {
                    Title("주로 어떤 언어로\n미팅하시나요?")
                    LANGS.forEach { (code, label) ->
                        QuietButton(
                            label,
                            Modifier.fillMaxWidth(),
                            selected = lang == code,
                            minHeight = 56,
                            onClick = { lang = code }
                        )
                    }
                }

                else -> {
                    Title("준비됐어요.\n2분만 체험해 볼까요?")
                    Body(
                        "준비된 대화가 흘러나옵니다. 자막과 추천 답변이 어떻게 " +
                            "뜨는지, 버튼을 눌러 답변을 바꿔 보세요. 마이크는 실제 " +
                            "미팅을 시작할 때 허용하면 됩니다."
                    )
                }
            }
        }

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The back button appears only on steps 1 to 3: step 0 has nothing before it, and the
            // final step replaces the row with its two exit buttons.
            if (step in 1..3) {
                QuietButton("이전", minHeight = 56, onClick = { step -= 1 })
            }
            when (step) {
                0 -> PrimaryButton("시작하기", Modifier.weight(1f)) { step = 1 }
                // This button is enabled only when parseNames returns at least one name, so text
                // that parses to nothing keeps the user on this step.
                1 -> PrimaryButton(
                    "다음",
                    Modifier.weight(1f),
                    enabled = parseNames(names).isNotEmpty()
                ) { step = 2 }

                2 -> PrimaryButton(
                    "다음",
                    Modifier.weight(1f),
                    enabled = level.isNotEmpty()
                ) { step = 3 }

                3 -> PrimaryButton(
                    "다음",
                    Modifier.weight(1f),
                    enabled = lang.isNotEmpty()
                ) { step = 4 }

                else -> Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Both exit buttons pass the same profile; the Boolean tells the caller
                    // whether the user chose to start the trial now.
                    PrimaryButton("체험 시작", Modifier.fillMaxWidth()) {
                        onDone(profile(), true)
                    }
                    QuietButton("나중에 할게요", Modifier.fillMaxWidth()) {
                        onDone(profile(), false)
                    }
                }
            }
        }
    }
}

/**
 * Shared heading style; the prompts embed \n to break their lines at fixed places.
 */
@Composable
fun Title(text: String) = Text(
    text, color = Palette.text, fontSize = 26.sp, lineHeight = 34.sp,
    fontWeight = FontWeight.Bold
)

@Composable
fun Body(text: String) = Text(
    text, color = Palette.dim, fontSize = 16.sp, lineHeight = 24.sp
)

/**
 * Pairs of level code and description; the code is both the value stored in level and the first
 * half of the button label.
 */
private val LEVELS = listOf(
    "A1" to "기초 단어와 짧은 문장 위주",
    "A2" to "간단한 질문과 답변 가능",
    "B1" to "익숙한 주제는 대체로 소통 가능",
    "B2" to "업무 커뮤니케이션 가능",
    "C1" to "토론과 발표를 유창하게",
    "C2" to "유머와 미묘한 어조까지 자연스럽게"
)

/**
 * Pairs of language code and description; the code is stored in lang, while the button shows only
 * the description.
 */
private val LANGS = listOf(
    "en" to "영어 미팅 — 자막, 번역, 영어 답변 추천",
    "ko" to "한국어 미팅 — 자막, 질문과 답변 추천",
    "auto" to "둘 다 — 문장마다 자동으로 구분"
)
