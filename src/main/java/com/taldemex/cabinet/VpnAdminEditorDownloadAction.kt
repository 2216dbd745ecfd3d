/*
 * Runs one VPN config download, holding the shared busy flag up while it works and reporting the
 * saved path or an error text through the shared message state.
 */
package com.taldemex.cabinet

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class VpnAdminEditorDownloadAction(
    private val context: Context,
    private val token: String,
    private val row: JSONObject,
    private val api: NativeVpnApi,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = true
        try {
            // If queuing the download fails, fetch the config through the API and save it directly
            val localPath = try {
                enqueueVpnConfigDownload(context, token, row)
            } catch (e: Exception) {
                // A row without an "id" key makes optInt return 0, so the fallback then requests
                // id 0.
                val config = api.downloadVpnConfig(token, row.optInt("id"))
                saveVpnConfig(context, config.fileName, config.content)
            }
            message.value = "Сохранено: $localPath"
        } catch (e: Exception) {
            // Also catches failures of the fallback; a null exception message is replaced by the
            // fixed text.
            message.value = e.message ?: "Ошибка скачивания"
        } finally {
            busy.value = false
        }
    }
}
