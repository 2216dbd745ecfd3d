/*
 * Saves one profile's VPN config file, first by queuing a system download and, if that throws, by
 * fetching the content through the API and writing it locally. Either route yields the saved path
 * shown in the message, and busy stays true until both attempts are done.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class VpnAdminRowDownloadAction(
    private val context: Context,
    private val token: String,
    private val profile: JSONObject,
    private val api: NativeVpnApi,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            val path = try {
                enqueueVpnConfigDownload(context, token, profile)
            } catch (downloadManagerError: Exception) {
                // The system download failed, so fetch the config through the API and save it directly.
                val config = api.downloadVpnConfig(token, profile.optInt("id"))
                saveVpnConfig(context, config.fileName, config.content)
            }
            message.value = "Сохранено: $path"
        } catch (e: Exception) {
            // Reached only when the fallback also fails, so the message shows the fallback's
            // error, not the download manager's.
            message.value = e.message ?: "Ошибка скачивания"
        } finally {
            busy.value = false
        }
    }
}
