/*
 * Runs at most one WireGuard tunnel through one lazily built GoBackend. start normalizes a URL and
 * downloads the config on the IO dispatcher, while startConfig takes config text directly. Both
 * hand the text to startFromConfig, which parses it, brings down the tunnel held in activeTunnel,
 * raises a new one and records it for isRunning and stop. Errors come back as failed Results.
 */
package com.taldemex.cabinet

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Spi4kaWireGuard {
    /**
     * Built once by backend(); volatile so that its unlocked first read sees a fully published
     * instance.
     */
    @Volatile private var backend: GoBackend? = null
    @Volatile private var activeTunnel: NamedTunnel? = null

    suspend fun start(context: Context, configUrl: String, nameHint: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val normalizedUrl = normalizeConfigUrl(configUrl)
            // Anything other than http or https after normalization fails this require, which
            // runCatching turns into a failed Result.
            require(normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://")) { "VPN config URL is empty" }
            val configText = downloadConfig(normalizedUrl)
            startFromConfig(context, configText, nameHint)
        }
    }

    suspend fun startConfig(context: Context, configText: String, nameHint: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching { startFromConfig(context, configText, nameHint) }
    }

    fun stop(context: Context): Boolean {
        val tunnel = activeTunnel ?: return true
        return runCatching {
            backend(context.applicationContext).setState(tunnel, Tunnel.State.DOWN, null)
            // Cleared only if setState succeeded; on failure the tunnel stays tracked and stop
            // returns false.
            activeTunnel = null
            true
        }.getOrDefault(false)
    }

    fun isRunning(): Boolean = activeTunnel != null

    // Paths starting with "/" are resolved against the portal host.
    internal fun normalizeConfigUrl(raw: String): String {
        val value = raw.trim()
        return when {
            value.startsWith("http://") || value.startsWith("https://") -> value
            value.startsWith("/") -> "https://nordlane.example$value"
            else -> value
        }
    }

    private fun backend(context: Context): GoBackend {
        return backend ?: synchronized(this) {
            backend ?: GoBackend(context.applicationContext).also { backend = it }
        }
    }

    internal fun startFromConfig(context: Context, configText: String, nameHint: String): String {
        require(configText.contains("[Interface]") && configText.contains("[Peer]")) { "VPN config is not a WireGuard .conf" }
        val backend = backend(context.applicationContext)
        val config = Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
        // Runs after parsing, so a bad config leaves the current tunnel up; if bringing it down
        // fails, the error is swallowed and activeTunnel keeps it.
        activeTunnel?.let { running -> runCatching { backend.setState(running, Tunnel.State.DOWN, null); activeTunnel = null } }
        val tunnel = NamedTunnel(safeTunnelName(nameHint))
        backend.setState(tunnel, Tunnel.State.UP, config)
        // Recorded only after setState returns, so if raising the tunnel throws, activeTunnel is
        // not set to it.
        activeTunnel = tunnel
        return tunnel.name
    }

    internal fun downloadConfig(rawUrl: String): String {
        return (URL(rawUrl).openConnection() as HttpURLConnection).use { conn ->
            conn.connectTimeout = 12_000
            conn.readTimeout = 12_000
            conn.requestMethod = "GET"
            conn.setRequestProperty("Accept", "text/plain, application/octet-stream, */*")
            val code = conn.responseCode
            if (code !in 200..299) {
                val detail = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val message = when (code) {
                    403 -> "VPN конфиг заблокирован сервером: проверьте срок и лимит трафика"
                    404 -> "VPN конфиг не найден на сервере"
                    429 -> "VPN конфиг заблокирован старым публичным лимитом 429"
                    else -> "VPN config download failed: HTTP $code"
                }
                throw IllegalStateException(if (detail.isBlank()) message else "$message ($detail)")
            }
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
    }

    /**
     * HttpURLConnection is not Closeable, so this use disconnects in finally once block returns or
     * throws.
     */
    private fun <T : HttpURLConnection, R> T.use(block: (T) -> R): R = try {
        block(this)
    } finally {
        disconnect()
    }

    private fun safeTunnelName(raw: String): String {
        // Example: " my vpn! " trims to "my vpn!", becomes "my-vpn-", then loses its edge dashes
        // to "my-vpn"; take(32) may still leave a trailing dash.
        val cleaned = raw.trim().replace(Regex("[^A-Za-z0-9_.-]"), "-").trim('-').take(32)
        // Input made only of dashes or disallowed characters ends up empty and falls back to a
        // fixed default name.
        return cleaned.ifBlank { "My-GKS-VPN" }
    }

    private class NamedTunnel(private val tunnelName: String) : Tunnel {
        override fun getName(): String = tunnelName
        override fun onStateChange(newState: Tunnel.State) = Unit
    }
}
