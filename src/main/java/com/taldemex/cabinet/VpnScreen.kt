/*
 * Shows the tunnel's state with a start or stop button, plus the security-mode card, and drives
 * both. Server calls run on the remembered coroutine scope and report through onMessage. Each one
 * that succeeds is followed by reload, so the parent fetches a fresh payload. The mode shown is
 * read from that payload on every recomposition. Running is local state, re-read from
 * Spi4kaWireGuard only after a start attempt or a stop tap. Starting needs Android's VPN consent
 * first, then a server-side mode reset whose reply decides where the tunnel config comes from.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.net.VpnService
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The VPN tab: the security mode kept on the server (Millo VPN or Forpost), its reset, and the
 * WireGuard tunnel started from the account's config (a config URL from the server, else the
 * config text) and stopped again.
 */
@Composable
internal fun VpnScreen(token: String, payload: JSONObject?, onMessage: (String) -> Unit, reload: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once when the screen enters composition and not observed afterwards. It changes only in
    // startWireGuard's finally block and in the stop button's handler.
    var running by remember { mutableStateOf(Spi4kaWireGuard.isRunning()) }
    // True while a mode save, reset or start runs. The buttons and chips check it, so a second
    // such request cannot begin on top of the first.
    var busy by remember { mutableStateOf(false) }
    // Falls back to millo_vpn when the payload is null or security_mode is missing or blank
    // (optString then gives an empty string). In that case the first chip shows as selected.
    val securityMode = payload?.let { obj(it, "vpn") }?.optString("security_mode").orEmpty().ifBlank { "millo_vpn" }

    fun setSecurityMode(nextMode: String) {
        scope.launch {
            busy = true
            try {
                // coroutineScope runs the save as a suspending block and rethrows its failure into
                // the catch below. The success message and reload therefore happen only after the
                // server accepted the mode.
                coroutineScope(VpnScreenSecurityModeSave(token, nextMode))
                onMessage("Режим VPN изменён")
                reload()
            } catch (e: Exception) {
                onMessage(e.message ?: "Режим VPN не изменён")
            } finally {
                busy = false
            }
        }
    }

    fun resetForpostOnServer() {
        scope.launch {
            busy = true
            try {
                coroutineScope(VpnScreenForpostReset(token))
                onMessage("Форпост сброшен")
                reload()
            } catch (e: Exception) {
                onMessage(e.message ?: "Форпост не сброшен")
            } finally {
                busy = false
            }
        }
    }

    // The order matters: the server-side mode reset must finish first, because its reply may carry
    // the config_url used to start the tunnel.
    fun startWireGuard() {
        scope.launch {
            busy = true
            try {
                val resetResult = coroutineScope(VpnScreenStartModeReset(token))
                val configUrl = resetResult.optString("config_url")
                // A non-blank config_url starts the tunnel from that URL. A missing or blank one
                // falls back to the config text fetched with Spi4kaApi.vpnConfig. Both paths use
                // the same tunnel name.
                val result = if (configUrl.isNotBlank()) {
                    Spi4kaWireGuard.start(context, configUrl, "My-GKS-VPN")
                } else {
                    Spi4kaWireGuard.startConfig(context, Spi4kaApi.vpnConfig(token), "My-GKS-VPN")
                }
                // A failed start arrives as a failed Result rather than an exception, so it is
                // reported here. Reload runs whether the tunnel came up or not.
                result.onSuccess { name -> onMessage("VPN запущен: $name") }.onFailure { e -> onMessage(e.message ?: "VPN не запущен") }
                reload()
            } catch (e: Exception) {
                onMessage(e.message ?: "VPN не запущен")
            } finally {
                // Re-read in finally so the card shows the real tunnel state even when the reset
                // call or the config fetch threw.
                running = Spi4kaWireGuard.isRunning()
                busy = false
            }
        }
    }

    // Android asks the user once to allow the app's VPN; the tunnel starts when allowed.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) startWireGuard() else onMessage("VPN не разрешён")
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("VPN", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(if (running) "VPN включён" else "VPN выключен", color = if (running) Gold else TextMuted, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (running) {
                // If stop reports no success, running stays true and the stop button remains. The
                // server reset that follows is best effort: runCatching drops its error, reload
                // runs either way, and busy is not set on this path.
                OutlinedButton(
                    onClick = {
                        running = !Spi4kaWireGuard.stop(context)
                        onMessage(if (running) "VPN не остановлен" else "VPN остановлен")
                        scope.launch {
                            runCatching { coroutineScope(VpnScreenStopModeReset(token)) }
                            reload()
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Остановить VPN") }
            } else {
                // VpnService.prepare returns an intent while the user has not yet allowed this
                // app's VPN, and that intent goes to the consent launcher. Null means consent
                // already exists, so the tunnel starts at once.
                Button(
                    onClick = { VpnService.prepare(context)?.let(consent::launch) ?: startWireGuard() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Запустить VPN") }
            }
        }
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Режим безопасности", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Taps are dropped while busy. Tapping the chip that is already selected still
                // sends the save again.
                Chip("Millo VPN", securityMode == "millo_vpn") { if (!busy) setSecurityMode("millo_vpn") }
                Chip("Форпост", securityMode == "forpost") { if (!busy) setSecurityMode("forpost") }
            }
            OutlinedButton(onClick = { resetForpostOnServer() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("Сбросить Форпост") }
        }
    }
}
