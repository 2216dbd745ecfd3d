/*
 * Extends Media3's default renderer factory so audio can be decoded by FFmpeg ahead of the usual
 * MediaCodec-based audio renderers. ExoPlayer calls buildAudioRenderers while assembling its
 * renderers, and the order of the output list sets their priority.
 */
package com.taldemex.cabinet

import android.content.Context
import android.os.Handler
import androidx.media3.common.util.UnstableApi
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

@OptIn(UnstableApi::class)
internal class OttAudioRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        // The FFmpeg renderer is added first so it takes precedence over the default audio renderers.
        out += FfmpegAudioRenderer(eventHandler, eventListener, audioSink)
        // The parent gets EXTENSION_RENDERER_MODE_OFF in place of the mode passed in, so it adds
        // none of its own extension audio renderers and FFmpeg is not added twice; the same sink,
        // handler and listener are shared.
        super.buildAudioRenderers(
            context,
            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
    }
}
