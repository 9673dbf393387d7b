/*
 * Hosts the app's single Compose tree and picks which screen to show: onboarding, home, live or
 * report. AppRoot reads the saved profile from ProfileStore and the shared LiveSession state. The
 * profile's onboarded flag and the session's connection state together choose the screen. A real
 * meeting starts only after a microphone check, through startMeeting, which starts both the
 * session and the capture service. An effect keyed on the connection state stops that service once
 * the session leaves its live states, and Home shows either the local start error or the session's
 * failure error.
 */
package com.raltenor.meetingcopilot

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.raltenor.meetingcopilot.data.Profile
import com.raltenor.meetingcopilot.data.ProfileStore
import com.raltenor.meetingcopilot.live.Conn
import com.raltenor.meetingcopilot.live.LiveService
import com.raltenor.meetingcopilot.live.LiveSession
import com.raltenor.meetingcopilot.ui.AppTheme
import com.raltenor.meetingcopilot.ui.Home
import com.raltenor.meetingcopilot.ui.LiveScreen
import com.raltenor.meetingcopilot.ui.Onboarding
import com.raltenor.meetingcopilot.ui.Palette
import com.raltenor.meetingcopilot.ui.ReportScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dark style with transparent bars gives light system-bar icons over the app's own
        // background, which the full-size Surface draws.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            AppTheme {
                Surface(color = Palette.bg, modifier = Modifier.fillMaxSize()) { AppRoot() }
            }
        }
    }
}

@Composable
private fun AppRoot() {
    val ctx = LocalContext.current
    // Using the application context means the remembered store never holds on to the activity
    // itself.
    val store = remember { ProfileStore(ctx.applicationContext) }
    // The initial null makes the first frames empty until DataStore emits its first profile.
    val profile by store.profile.collectAsState(initial = null)
    // The session state comes from the shared LiveSession object, so the screen choice follows the
    // running session rather than anything held in this composition.
    val live by LiveSession.state.collectAsState()
    val scope = rememberCoroutineScope()
    var startError by remember { mutableStateOf<String?>(null) }

    val p = profile ?: return  // nothing to show until the profile has loaded

    // Permissions: mic always, plus POST_NOTIFICATIONS on 13+.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        if (granted[Manifest.permission.RECORD_AUDIO] == true) {
            // Only the microphone result is checked here, so a refused notification permission
            // still lets the meeting start.
            startMeeting(p, ctx) { startError = it }
        } else {
            // Home shows this message because the else branch passes startError ahead of any
            // session error.
            startError = "마이크를 허용해야 미팅을 들을 수 있어요. 설정 > 앱 > 권한에서 마이크를 허용해 주세요."
        }
    }

    // Stop the capture service whenever the session is not live
    // (idle, ending, ended or failed).
    LaunchedEffect(live.conn) {
        // Because the effect is keyed on conn, it runs again only when the connection state
        // changes, and it also runs once on first composition while the state is Idle.
        if (live.conn == Conn.Idle || live.conn == Conn.Ending ||
            live.conn == Conn.Ended || live.conn == Conn.Failed
        ) LiveService.stop(ctx)
    }

    when {
        // The stored serverUrl replaces whatever the onboarding answers carry. Starting right
        // after onboarding is always a demo session, with no mic check and no service.
        !p.onboarded -> Onboarding { answers, startAfter ->
            val merged = answers.copy(serverUrl = p.serverUrl)
            scope.launch { store.save(merged) }
            // The session starts from the merged profile in memory, without waiting for the save
            // to finish or for the flow to emit again.
            if (startAfter) LiveSession.start(merged.serverUrl, merged, demo = true)
        }
        // Idle and Failed both fall through to Home, so a failed session returns the user there
        // with its error shown instead of a live screen.
        live.conn != Conn.Idle && live.conn != Conn.Failed -> {
            // Ending already shows the report, and reset returns the state to Idle so the next
            // composition lands on Home.
            if (live.conn == Conn.Ending || live.conn == Conn.Ended) ReportScreen(live) { LiveSession.reset() }
            else LiveScreen(live) { LiveSession.stop() }
        }
        else -> Home(
            p,
            startError ?: live.error.takeIf { live.conn == Conn.Failed },
            onStart = {
                val hasMic = ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                if (hasMic) startMeeting(p, ctx) { startError = it }
                else launcher.launch(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
                    else arrayOf(Manifest.permission.RECORD_AUDIO)
                )
            },
            onDemo = { startError = null; LiveSession.start(p.serverUrl, p, demo = true) },
            onServerUrl = { url -> scope.launch { store.save(p.copy(serverUrl = url)) } },
            onRedoOnboarding = { LiveSession.reset(); scope.launch { store.save(p.copy(onboarded = false)) } },
        )
    }
}

/**
 * Clears any earlier error first so Home stops showing it. This is the only path with demo = false
 * and the only one that starts the capture service, so demo sessions never run it.
 */
private fun startMeeting(p: Profile, ctx: Context, setError: (String?) -> Unit) {
    setError(null)
    LiveSession.start(p.serverUrl, p, demo = false)
    LiveService.start(ctx)
}
