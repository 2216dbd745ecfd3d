/*
 * Checks that CabinetMediaSourceFactory sends HLS items to the HLS factory, whether they are
 * marked by a .m3u8 path or an M3U8 MIME type. Every other item goes to the default factory, which
 * yields a progressive source.
 */
package com.taldemex.cabinet

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CabinetMediaSourceFactoryTest {
    private val http = DefaultHttpDataSource.Factory()
    /**
     * Both delegates share one HTTP data source factory.
     */
    private val factory = CabinetMediaSourceFactory(DefaultMediaSourceFactory(http), HlsMediaSource.Factory(http))

    private fun source(url: String, mimeType: String? = null) =
        factory.createMediaSource(MediaItem.Builder().setUri(url).setMimeType(mimeType).build())

    @Test fun hlsItemsGoToHlsFactoryAndTheRestToProgressive() {
        assertTrue(source("https://tv.example/live/first.m3u8") is HlsMediaSource)
        assertTrue(source("https://tv.example/stream?id=5", MimeTypes.APPLICATION_M3U8) is HlsMediaSource)
        assertTrue(source("https://tv.example/films/5.mp4", MimeTypes.VIDEO_MP4) is ProgressiveMediaSource)
        // An item with no extension and no MIME type still lands on the progressive source.
        assertTrue(source("https://tv.example/channel/5") is ProgressiveMediaSource)
    }
}
