package com.taldemex.cabinet

import android.content.Context
import android.os.Looper
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Serves a minute of silent WAV over http and plays it through IptvPlayback until the shared player plays. */
class PlayingStream : AutoCloseable {
    private val server = MockWebServer()

    private val rate = 8000
    private val samples = rate * 60
    private val wav = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples).writeUtf8("WAVEfmt ").writeIntLe(16)
        .writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate).writeShortLe(1).writeShortLe(8)
        .writeUtf8("data").writeIntLe(samples).write(ByteArray(samples) { 128.toByte() })

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav.clone())
        }
        server.start()
    }

    /**
     * Loads the stream anew and returns as soon as the app side sees it playing. With no renderer for it
     * here the player reaches the end at once, so the caller acts before the main looper runs again.
     */
    fun play(context: Context) {
        IptvPlayback.load(context, server.url("/silence.wav").toString(), autoplay = true, force = true)
        repeat(100) {
            if (IptvPlayback.isPlaying()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("the stream did not start", IptvPlayback.isPlaying())
    }

    override fun close() {
        IptvPlayback.release()
        server.shutdown()
    }
}
