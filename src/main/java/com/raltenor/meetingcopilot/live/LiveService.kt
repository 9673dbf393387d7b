package com.raltenor.meetingcopilot.live

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.raltenor.meetingcopilot.R

/** Foreground service that records the mic (16 kHz mono PCM 16-bit) and hands each chunk to
 *  [LiveSession] while it is recording. */
class LiveService : Service() {
    @Volatile private var running = false
    private var thread: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW).setName("미팅 듣기").build()
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_listening)
            .setContentTitle("미팅을 듣고 있어요")
            .setContentText("자막과 추천 답변을 만들고 있어요.")
            .setOngoing(true)
            .build()
        ServiceCompat.startForeground(this, 1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        if (thread == null) {
            running = true
            thread = Thread(::record, "mic").apply { start() }
        }
        return START_NOT_STICKY
    }

    // AppRoot starts this service only once RECORD_AUDIO is granted.
    @SuppressLint("MissingPermission")
    private fun record() {
        val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK)
        val recorder = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        try {
            recorder.startRecording()
            val buf = ByteArray(CHUNK)
            while (running) {
                val n = recorder.read(buf, 0, buf.size)
                if (n < 0) break  // the recorder failed; nothing more will come
                if (n > 0 && LiveSession.isRecording()) LiveSession.sendAudio(buf.copyOf(n))
            }
        } finally {
            recorder.release()
        }
    }

    override fun onDestroy() {
        running = false; thread = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "live"
        private const val RATE = 16000  // the sampleRate of the start message
        private const val CHUNK = 3200  // 100 ms of audio

        fun start(ctx: Context) = ContextCompat.startForegroundService(ctx, Intent(ctx, LiveService::class.java))
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, LiveService::class.java)) }
    }
}
