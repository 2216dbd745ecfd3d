/*
 * Keeps one shared ExoPlayer for live IPTV streams, along with its audio effects, a frozen-video
 * watchdog and the foreground playback service. player() builds the player lazily with its HTTP,
 * extractor, HLS and buffering setup, then registers the frame listener and starts the watchdog.
 * load() starts the service, prepares a new media item only when the URL or player state requires
 * it, and refreshes the notification. Video frame callbacks stamp a timestamp that the watchdog
 * compares every 2.5 s on the main looper, restarting a stream whose picture stalled while
 * playback continues. Equalizer, bass boost and virtualizer are bound to the player's audio
 * session, and release() tears everything down so the next player() call starts from scratch.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.TsExtractor
import java.util.concurrent.atomic.AtomicLong

@OptIn(UnstableApi::class)
object IptvPlayback {
    /**
     * Created lazily by player() and cleared only by release().
     */
    private var player: ExoPlayer? = null
    /**
     * URL last prepared by load(); blank means nothing is loaded, which also keeps the watchdog
     * idle and makes the next load() prepare again.
     */
    private var currentUrl = ""
    /**
     * Remembered mute state, reapplied as volume 0 or 1 on every load() so it carries over to a
     * newly prepared stream.
     */
    private var muted = false
    /**
     * Audio effects attached to the player's audio session; each is released and nulled before any
     * new instance replaces it.
     */
    private var equalizer: Equalizer? = null
    private var bassBoost: BassBoost? = null
    private var virtualizer: Virtualizer? = null
    /**
     * Session the equalizer was created for; 0 means none, and a different session forces a new
     * Equalizer.
     */
    private var equalizerSessionId = 0

    /** Обновляется при каждом реальном кадре видео — без кадров «чёрный экран» с живым звуком. */
    private val lastVideoFrameRealtime = AtomicLong(SystemClock.elapsedRealtime())
    /**
     * Time of the last watchdog restart; set to 0 on a fresh load so the 22 s spacing check does
     * not hold back the first restart.
     */
    private val lastVideoWatchdogRestart = AtomicLong(0L)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keeps the runnable from being posted twice; reset only by release().
     */
    private var watchdogAttached = false

    /**
     * Invoked for each video frame off the main thread while the watchdog reads on the main
     * thread, which is why the timestamp is atomic.
     */
    private val frameListener =
        VideoFrameMetadataListener { _, _, _, _ ->
            lastVideoFrameRealtime.set(SystemClock.elapsedRealtime())
        }

    /**
     * Polls the player and reloads the same URL from scratch when no video frame has arrived for
     * 10 s although playback should be running.
     */
    private val watchdogRunnable =
        object : Runnable {
            override fun run() {
                val exo = player
                val url = currentUrl
                if (exo != null && !url.isBlank()) {
                    val now = SystemClock.elapsedRealtime()
                    // Counts as rendering only when the player is ready, meant to play and has a
                    // non-zero video size, so paused or audio-only streams never trigger a
                    // restart.
                    val rendering =
                        exo.playbackState == Player.STATE_READY &&
                            exo.playWhenReady &&
                            exo.videoSize.width > 0 &&
                            exo.videoSize.height > 0
                    val sinceFrame = now - lastVideoFrameRealtime.get()
                    val sinceRestart = now - lastVideoWatchdogRestart.get()

                    // Нет кадров при идущем воспроизведении — перезапускаем поток, не чаще раза в 22 с.
                    if (rendering && sinceFrame >= 10_000L && sinceRestart >= 22_000L) {
                        lastVideoWatchdogRestart.set(now)
                        // Resetting the frame stamp gives the reloaded stream another 10 s before
                        // it can be judged stalled.
                        lastVideoFrameRealtime.set(now)
                        exo.stop()
                        exo.clearMediaItems()
                        exo.setMediaItem(mediaItemFor(url))
                        exo.prepare()
                        exo.playWhenReady = true
                        exo.play()
                    }
                }
                // Reposted unconditionally, so polling continues every 2.5 s until release()
                // removes it, even while nothing is loaded.
                mainHandler.postDelayed(this, 2500L)
            }
        }

    /**
     * Returns the existing player if there is one; otherwise builds, configures and stores a new
     * one. The factories below are only put to use when a new player is built.
     */
    fun player(context: Context): ExoPlayer {
        val appContext = context.applicationContext
        // HTTP source shared by the progressive and HLS factories; redirects between http and
        // https are followed, and a read may wait up to 140 s before failing.
        val httpFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent("OTT Navigator/1.7.5.1 My-GKS/0.6")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(35_000)
                .setReadTimeoutMs(140_000)
                .setDefaultRequestProperties(
                    mapOf(
                        "Accept" to "application/x-mpegURL, application/vnd.apple.mpegurl, video/*, audio/*, */*",
                        "Connection" to "keep-alive",
                        "X-My-GKS-App" to "cabinet-player"
                    )
                )

        // Decoder fallback allows another decoder to be tried when the first one fails to
        // initialise; float audio output and AudioTrack playback params are turned off.
        val renderersFactory =
            OttAudioRenderersFactory(appContext)
                .setEnableDecoderFallback(true)
                .setEnableAudioFloatOutput(false)
                .setEnableAudioTrackPlaybackParams(false)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF)

        // Multi-PMT mode lets the TS extractor handle transport streams that carry more than one
        // program; the same flag value is given to the HLS extractor.
        val tsExtractors =
            DefaultExtractorsFactory()
                .setTsExtractorMode(TsExtractor.MODE_MULTI_PMT)
                .setTsExtractorFlags(tsFlags())
                .setConstantBitrateSeekingEnabled(true)

        // A minimum retry count of Int.MAX_VALUE makes retriable load errors be retried
        // practically without limit instead of ending playback.
        val loadPolicy = DefaultLoadErrorHandlingPolicy(Int.MAX_VALUE)

        val progressiveFactory =
            DefaultMediaSourceFactory(httpFactory, tsExtractors)
                .setLoadErrorHandlingPolicy(loadPolicy)

        // HLS sources load segments during preparation instead of relying on the playlist alone,
        // expose CEA-608 captions even when they are undeclared, and wait up to 15 s for timestamp
        // initialisation.
        val hlsFactory =
            HlsMediaSource.Factory(httpFactory)
                .setExtractorFactory(
                    DefaultHlsExtractorFactory(
                        tsFlags(),
                        /*exposeCea608WhenMissingDeclarations=*/ true
                    )
                )
                .setAllowChunklessPreparation(false)
                .setTimestampAdjusterInitializationTimeoutMs(15_000)
                .setLoadErrorHandlingPolicy(loadPolicy)

        // Both factories are handed to CabinetMediaSourceFactory under separate progressive and
        // HLS roles.
        val mediaSourceFactory =
            CabinetMediaSourceFactory(
                progressiveSourceFactory = progressiveFactory,
                hlsSourceFactory = hlsFactory
            )

        // Playback starts once 4 s is buffered (12 s after a stall), the buffer is kept between 30
        // s and 240 s, and time thresholds take priority over byte limits.
        val loadControl =
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                    /*minBufferMs=*/ 30_000,
                    /*maxBufferMs=*/ 240_000,
                    /*bufferForPlaybackMs=*/ 4_000,
                    /*bufferForPlaybackAfterRebufferMs=*/ 12_000
                )
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()

        return player ?: ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .build()
            .apply {
                // Media usage with audio focus handling enabled, so the player responds to focus
                // changes from other apps.
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .build(),
                    /*handleAudioFocus=*/ true
                )
                // Keeps audio enabled, ranks AAC first when several audio formats compete, and
                // disables audio offload.
                trackSelectionParameters =
                    trackSelectionParameters.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                        .setPreferredAudioMimeTypes(
                            MimeTypes.AUDIO_AAC,
                            MimeTypes.AUDIO_MPEG,
                            MimeTypes.AUDIO_MPEG_L2,
                            MimeTypes.AUDIO_MPEG_L1,
                            MimeTypes.AUDIO_OPUS,
                            MimeTypes.AUDIO_VORBIS,
                            MimeTypes.AUDIO_FLAC,
                            MimeTypes.AUDIO_ALAC,
                            MimeTypes.AUDIO_MP4,
                            MimeTypes.AUDIO_OGG,
                            MimeTypes.AUDIO_WAV,
                            MimeTypes.AUDIO_AC3,
                            MimeTypes.AUDIO_E_AC3,
                            MimeTypes.AUDIO_E_AC3_JOC,
                            MimeTypes.AUDIO_AC4,
                            MimeTypes.AUDIO_DTS,
                            MimeTypes.AUDIO_DTS_HD,
                            MimeTypes.AUDIO_DTS_EXPRESS,
                            MimeTypes.AUDIO_DTS_X,
                            MimeTypes.AUDIO_TRUEHD
                        )
                        .setAudioOffloadPreferences(
                            TrackSelectionParameters.AudioOffloadPreferences.DEFAULT
                                .buildUpon()
                                .setAudioOffloadMode(
                                    TrackSelectionParameters.AudioOffloadPreferences
                                        .AUDIO_OFFLOAD_MODE_DISABLED
                                )
                                .build()
                        )
                        .build()
                // Seeks land on the nearest keyframe.
                setSeekParameters(SeekParameters.CLOSEST_SYNC)
                // The watchdog and frame listener are attached before the instance is stored, once
                // per player.
                attachWatchdog(this)
                player = this
            }
    }

    /**
     * Rebuilds the media item only when forced, when the URL changed, or when the player is idle
     * or ended; otherwise a stream with the same URL keeps running and autoplay just resumes it.
     * For example, two calls with the same URL and no force prepare only once.
     */
    fun load(context: Context, url: String, autoplay: Boolean, force: Boolean = false) {
        if (url.isBlank()) return
        start(context)
        val exo = player(context)
        exo.volume = if (muted) 0f else 1f
        // Re-enables audio in case it was disabled; any audio override set by preferOttAudioTrack
        // survives buildUpon().
        exo.trackSelectionParameters =
            exo.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .build()
        if (force || currentUrl != url || exo.playbackState == Player.STATE_IDLE || exo.playbackState == Player.STATE_ENDED) {
            currentUrl = url
            // Resets the watchdog timestamps for the new stream before it is prepared.
            markVideoPlaybackStarting()
            // Stopping and clearing before setting the item discards the previous stream's
            // buffers.
            exo.stop()
            exo.clearMediaItems()
            exo.setMediaItem(mediaItemFor(url))
            exo.prepare()
        }
        if (autoplay) {
            exo.playWhenReady = true
            exo.play()
        }
        refreshNotification(context)
    }

    /** Переключает звук на лучшую по оценке аудиодорожку (первым идёт AAC). */
    fun preferOttAudioTrack() {
        // Does nothing when there is no player or no supported audio track.
        val exo = player ?: return
        val candidate = bestAudioTrack(exo.currentTracks) ?: return
        // Parameters are rewritten only when the best track is not already selected.
        if (candidate.group.isTrackSelected(candidate.index)) return
        // An override for the audio type replaces any earlier audio override and pins exactly this
        // track.
        exo.trackSelectionParameters =
            exo.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .setOverrideForType(
                    TrackSelectionOverride(
                        candidate.group.mediaTrackGroup,
                        candidate.index
                    )
                )
                .build()
    }

    fun currentUrl(): String = currentUrl

    fun isPlaying(): Boolean = player?.isPlaying == true

    fun isMuted(): Boolean = muted

    fun play(context: Context) {
        player(context).play()
        refreshNotification(context)
    }

    /**
     * Leaves the notification untouched; the context overload below also refreshes it.
     */
    fun pause() {
        player?.pause()
    }

    fun pause(context: Context) {
        pause()
        refreshNotification(context)
    }

    /**
     * Keeps the player instance but clears the URL, so the watchdog idles and the next load()
     * always prepares again.
     */
    fun stop() {
        player?.playWhenReady = false
        player?.pause()
        player?.stop()
        player?.clearMediaItems()
        currentUrl = ""
    }

    /**
     * Also stops the foreground service; the player stays allocated until release().
     */
    fun stop(context: Context) {
        stop()
        context.applicationContext.stopService(Intent(context.applicationContext, IptvPlaybackService::class.java))
    }

    /**
     * Effects are released while the session still exists, and the watchdog and frame listener are
     * detached before the player is released. Clearing watchdogAttached lets the next player()
     * attach them to the new instance.
     */
    fun release() {
        stop()
        releaseEqualizer()
        releaseBass()
        if (watchdogAttached) {
            mainHandler.removeCallbacks(watchdogRunnable)
            watchdogAttached = false
        }
        player?.clearVideoFrameMetadataListener(frameListener)
        player?.release()
        player = null
    }

    /**
     * Creates the player if needed so the volume is set even before a load; load() reapplies the
     * stored flag.
     */
    fun mute(context: Context, muted: Boolean) {
        this.muted = muted
        player(context).volume = if (muted) 0f else 1f
        refreshNotification(context)
    }

    fun toggleMute(context: Context) {
        mute(context, !muted)
    }

    /**
     * Levels are in millibels per band, lowest band first. "off" passes enabled=false, which
     * releases every effect, and an unknown name applies a flat curve with no bass boost or
     * virtualizer. Bass and virtualizer are then always released and recreated only for "bass",
     * while "quiet" gets a disabled BassBoost.
     */
    fun applyPreset(context: Context, preset: String) {
        applyEqualizer(
            context,
            when (preset) {
                "bass" -> intArrayOf(950, 800, 250, 120, 0)
                "quiet" -> intArrayOf(-900, -700, -200, 180, 260)
                else -> intArrayOf(0, 0, 0, 0, 0)
            },
            preset != "off"
        )

        val sessionId = player(context).audioSessionId
        releaseBass()
        // Session 0 means the player has no audio session yet, so no effect can be attached.
        if (sessionId == 0 || preset == "off") return

        when (preset) {
            "bass" -> {
                // Priority 0 for each effect; strengths are on the 0–1000 scale, so 850 and 700
                // are near the top.
                bassBoost = BassBoost(0, sessionId).apply {
                    setStrength(850)
                    enabled = true
                }
                virtualizer = Virtualizer(0, sessionId).apply {
                    setStrength(700)
                    enabled = true
                }
            }
            "quiet" -> {
                bassBoost = BassBoost(0, sessionId).apply {
                    setStrength(0)
                    enabled = false
                }
            }
        }
    }

    /**
     * Sets as many bands as both the device and the array provide, clamping each level to the
     * device range. With enabled=false it releases the equalizer, bass boost and virtualizer
     * instead.
     */
    fun applyEqualizer(context: Context, levels: IntArray, enabled: Boolean = true) {
        val sessionId = player(context).audioSessionId
        if (sessionId == 0) return
        if (!enabled) {
            releaseEqualizer()
            releaseBass()
            return
        }
        // Reuses the equalizer while the session stays the same; a new session, for example after
        // release and rebuild, needs a fresh Equalizer.
        if (equalizer == null || equalizerSessionId != sessionId) {
            releaseEqualizer()
            equalizer = Equalizer(0, sessionId)
            equalizerSessionId = sessionId
        }
        val eq = equalizer ?: return
        // Example: with a range of -1500..1500 mB, 950 is kept and -2000 becomes -1500; on a
        // device with 3 bands only the first 3 levels are used.
        val range = eq.bandLevelRange
        val minLevel = range[0].toInt()
        val maxLevel = range[1].toInt()
        val count = minOf(eq.numberOfBands.toInt(), levels.size)
        for (band in 0 until count) {
            eq.setBandLevel(band.toShort(), levels[band].coerceIn(minLevel, maxLevel).toShort())
        }
        // Enabled only after all bands have been set.
        eq.enabled = true
    }

    /**
     * Resetting the session makes the next applyEqualizer() create a new instance.
     */
    private fun releaseEqualizer() {
        equalizer?.release()
        equalizer = null
        equalizerSessionId = 0
    }

    private fun releaseBass() {
        bassBoost?.release()
        virtualizer?.release()
        bassBoost = null
        virtualizer = null
    }

    /**
     * Uses startForegroundService, so the service has to call startForeground promptly after
     * starting.
     */
    private fun start(context: Context) {
        val appContext = context.applicationContext
        appContext.startForegroundService(Intent(appContext, IptvPlaybackService::class.java))
    }

    /**
     * Sends ACTION_REFRESH to the playback service, which also starts it if it is not running.
     */
    private fun refreshNotification(context: Context) {
        val appContext = context.applicationContext
        val intent = Intent(appContext, IptvPlaybackService::class.java).setAction(IptvPlaybackService.ACTION_REFRESH)
        appContext.startForegroundService(intent)
    }

    /**
     * Guesses a MIME type from the URL and leaves it unset when nothing matches. The order
     * matters: a URL containing both "hls" and "mpd" is treated as HLS. For example, a URL whose
     * path before the query ends in .m3u8 gets M3U8 and a live configuration.
     */
    private fun mediaItemFor(rawUrl: String): MediaItem {
        val url = rawUrl.trim()
        // Extension checks use the lowercased path without the query, while the looser contains()
        // checks scan the whole lowercased URL.
        val path = url.substringBefore("?").lowercase()
        val compact = url.lowercase()
        val mimeType =
            when {
                path.endsWith(".m3u8") || path.endsWith(".m3u") ||
                    compact.contains("mpegurl") || compact.contains("/playlist/") ||
                    compact.contains("m3u8") || compact.contains("hls") -> MimeTypes.APPLICATION_M3U8
                path.endsWith(".mpd") || compact.contains("mpd") -> MimeTypes.APPLICATION_MPD
                path.endsWith(".mp4") || path.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
                else -> null
            }
        val builder = MediaItem.Builder().setUri(url)
        mimeType?.let { builder.setMimeType(it) }
        // Keeps live playback 18 s behind the live edge, within 8–45 s, changing speed by at most
        // 3% to stay there.
        if (isLikelyHls(url, mimeType)) {
            builder.setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(18_000)
                    .setMinOffsetMs(8_000)
                    .setMaxOffsetMs(45_000)
                    .setMinPlaybackSpeed(0.97f)
                    .setMaxPlaybackSpeed(1.03f)
                    .build()
            )
        }
        return builder.build()
    }

    /**
     * Narrower than the MIME guess: "hls" counts only as a /hls/ path segment, and fragments are
     * stripped from the path. An M3U8 mimeType returns true at once.
     */
    private fun isLikelyHls(rawUrl: String, mimeType: String? = null): Boolean {
        if (mimeType == MimeTypes.APPLICATION_M3U8) return true
        val path = rawUrl.substringBefore("?").substringBefore("#").lowercase()
        return path.endsWith(".m3u8") || path.endsWith(".m3u") ||
            rawUrl.lowercase().contains("mpegurl") ||
            path.contains("/playlist/") || path.contains("/hls/")
    }

    /**
     * Setting the restart time to 0 lets a stall in the new stream be handled as soon as its 10 s
     * without frames has passed.
     */
    private fun markVideoPlaybackStarting() {
        val now = SystemClock.elapsedRealtime()
        lastVideoFrameRealtime.set(now)
        lastVideoWatchdogRestart.set(0L)
    }

    /**
     * Registers the frame listener on this player and starts polling; the flag keeps a second call
     * from posting a duplicate runnable.
     */
    private fun attachWatchdog(exo: ExoPlayer) {
        if (watchdogAttached) return
        watchdogAttached = true
        exo.setVideoFrameMetadataListener(frameListener)
        mainHandler.post(watchdogRunnable)
    }

    /**
     * Gathers every supported audio track across all groups (including tracks that exceed device
     * capabilities) and returns the lowest score; on a tie the first track found wins.
     */
    private fun bestAudioTrack(tracks: Tracks): AudioTrackCandidate? {
        val candidates = mutableListOf<AudioTrackCandidate>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (index in 0 until group.length) {
                if (!group.isTrackSupported(index, true)) continue
                val format = group.getTrackFormat(index)
                candidates += AudioTrackCandidate(
                    group = group,
                    index = index,
                    score = audioTrackScore(format, group.isTrackSelected(index))
                )
            }
        }
        return candidates.minByOrNull { it.score }
    }

    /**
     * Lower is better: codec rank times 10, plus 3 for more than two channels, plus 1 if the track
     * is not selected. Example: a selected stereo AAC track scores 0, and an unselected 6-channel
     * AC-3 track scores 8*10+3+1=84. An unknown channel count counts as stereo.
     */
    private fun audioTrackScore(format: Format, selected: Boolean): Int {
        val mime = format.sampleMimeType.orEmpty().lowercase()
        val codecs = format.codecs.orEmpty().lowercase()
        val codecScore =
            when {
                mime == MimeTypes.AUDIO_AAC || codecs.contains("mp4a") || codecs.contains("aac") -> 0
                mime == MimeTypes.AUDIO_MPEG_L2 || codecs.contains("mp2") -> 1
                mime == MimeTypes.AUDIO_MPEG_L1 -> 2
                mime == MimeTypes.AUDIO_MPEG || codecs.contains("mp3") -> 3
                mime == MimeTypes.AUDIO_OPUS || codecs.contains("opus") -> 4
                mime == MimeTypes.AUDIO_VORBIS || codecs.contains("vorbis") -> 5
                mime == MimeTypes.AUDIO_FLAC || codecs.contains("flac") -> 6
                mime == MimeTypes.AUDIO_ALAC || codecs.contains("alac") -> 7
                mime == MimeTypes.AUDIO_AC3 || codecs.contains("ac-3") -> 8
                mime == MimeTypes.AUDIO_E_AC3 || mime == MimeTypes.AUDIO_E_AC3_JOC ||
                    codecs.contains("ec-3") || codecs.contains("eac3") -> 9
                mime == MimeTypes.AUDIO_AC4 || codecs.contains("ac-4") -> 10
                mime == MimeTypes.AUDIO_DTS || mime == MimeTypes.AUDIO_DTS_HD ||
                    mime == MimeTypes.AUDIO_DTS_EXPRESS || mime == MimeTypes.AUDIO_DTS_X ||
                    codecs.contains("dts") -> 11
                mime == MimeTypes.AUDIO_TRUEHD || codecs.contains("truehd") -> 12
                // Any other audio MIME ranks 20, and a track without an audio MIME ranks 40.
                mime.startsWith("audio/") -> 20
                else -> 40
            }
        val channelScore = when {
            format.channelCount == Format.NO_VALUE -> 0
            format.channelCount in 1..2 -> 0
            else -> 3
        }
        return codecScore * 10 + channelScore + if (selected) 0 else 1
    }

    /**
     * Pairs a track group with an index inside it so the winning track can be turned into an
     * override.
     */
    private data class AudioTrackCandidate(
        val group: Tracks.Group,
        val index: Int,
        val score: Int
    )

    /**
     * The same value is passed to both the TS extractor and the HLS extractor factory.
     */
    private fun tsFlags(): Int = 89
}
