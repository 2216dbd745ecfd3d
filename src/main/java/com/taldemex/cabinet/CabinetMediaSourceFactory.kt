/*
 * Implements a Media3 MediaSource.Factory that picks one of two wrapped factories for each item.
 * DRM and load-error settings go to both, so whichever one is picked later has the same
 * configuration. createMediaSource checks the item's local configuration, and an item without one
 * goes to the progressive factory.
 */
package com.taldemex.cabinet

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Sends HLS items (typed as M3U8, or inferred as HLS from the URI) to the HLS factory and every
 * other item to the progressive one.
 */
@OptIn(UnstableApi::class)
internal class CabinetMediaSourceFactory(
    private val progressiveSourceFactory: MediaSource.Factory,
    private val hlsSourceFactory: MediaSource.Factory,
) : MediaSource.Factory {
    /**
     * apply returns this wrapper, so chained setter calls keep configuring both factories.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory = apply {
        progressiveSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hlsSourceFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory = apply {
        progressiveSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hlsSourceFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
    }

    /**
     * Reports HLS and CONTENT_TYPE_OTHER, matching the two wrapped factories.
     */
    override fun getSupportedTypes(): IntArray = intArrayOf(C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER)

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val configuration = mediaItem.localConfiguration
        // The item counts as HLS when its MIME type is M3U8, or when Util infers HLS from the URI
        // and MIME type. For example, a URI ending in .m3u8 with no MIME type is HLS, while an
        // .mp4 URI goes to the progressive factory.
        val hls = configuration != null &&
            (configuration.mimeType == MimeTypes.APPLICATION_M3U8 ||
                Util.inferContentTypeForUriAndMimeType(configuration.uri, configuration.mimeType) == C.CONTENT_TYPE_HLS)
        return (if (hls) hlsSourceFactory else progressiveSourceFactory).createMediaSource(mediaItem)
    }
}
