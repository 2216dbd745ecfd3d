package com.taldemex.cabinet

import android.content.Context
import android.os.Looper
import androidx.media3.common.Player
import java.time.Duration
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertNotNull
import org.robolectric.Shadows.shadowOf

/** Serves a minute of silent WAV over http, played through IptvPlayback's shared player. */
class PlayingStream : AutoCloseable {
    private val server = MockWebServer()

    private val rate = 8000
    /**
     * 8000 samples/s for 60 s = 480000 bytes of 8-bit mono PCM.
     */
    private val samples = rate * 60
    /**
     * The RIFF size counts the 36 header bytes after it plus the data (480036 here). The byte rate
     * equals the sample rate, the block align is 1 and the depth is 8 bits. 128 is silence for
     * unsigned 8-bit samples.
     */
    private val wav = Buffer().writeUtf8("RIFF").writeIntLe(36 + samples).writeUtf8("WAVEfmt ").writeIntLe(16)
        .writeShortLe(1).writeShortLe(1).writeIntLe(rate).writeIntLe(rate).writeShortLe(1).writeShortLe(8)
        .writeUtf8("data").writeIntLe(samples).write(ByteArray(samples) { 128.toByte() })

    init {
        server.dispatcher = object : Dispatcher() {
            // Sending the body drains the Buffer, so each request gets a clone. Otherwise a forced
            // reload would get an empty body.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Type", "audio/wav").setBody(wav.clone())
        }
        server.start()
    }

    /**
     * Loads the stream anew and returns what [whilePlaying] gives at the moment the app side sees the
     * shared player start. With no renderer for the stream here, the player reaches its end right after.
     */
    fun <T> play(context: Context, whilePlaying: () -> T): T {
        var result: Result<T>? = null
        val player = IptvPlayback.player(context)
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Only the first start is captured. runCatching keeps a failure out of the player
                // callback and rethrows it on the test thread in getOrThrow.
                if (isPlaying && result == null) result = runCatching(whilePlaying)
            }
        }
        player.addListener(listener)
        IptvPlayback.load(context, server.url("/silence.wav").toString(), autoplay = true, force = true)
        // Each round advances the main looper by 100 ms and sleeps, so the player's own thread
        // makes progress in real time. That gives up to about 10 s in all.
        for (attempt in 0 until 100) {
            if (result != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        player.removeListener(listener)
        assertNotNull("the stream did not start", result)
        return result!!.getOrThrow()
    }

    override fun close() {
        // The player is released before the server shuts down, so it is not left reading from a
        // closed socket.
        IptvPlayback.release()
        server.shutdown()
        shutDownAndDrain(null)
    }
}
