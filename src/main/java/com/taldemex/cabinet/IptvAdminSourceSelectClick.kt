/*
 * Click handler for choosing a source on the admin screen. It captures the clicked source JSON
 * together with the screen's state holders, the API client and the token. On click, it forwards
 * all of them to chooseNativeIptvSource. Because the holders are Compose state objects, whatever
 * that function writes into them reaches any UI reading the same objects. The handler keeps no
 * state of its own beyond these references.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * The clicked source is listed first here but goes last in the forwarded call; the other arguments
 * keep their order.
 */
internal class IptvAdminSourceSelectClick(
    private val source: JSONObject,
    private val selectedSourceId: MutableIntState,
    private val selectedClientId: MutableIntState,
    private val clients: MutableState<List<JSONObject>>,
    private val sourceName: MutableState<String>,
    private val sourceUrls: MutableState<String>,
    private val sourceDomain: MutableState<String>,
    private val sourceSlug: MutableState<String>,
    private val routeMode: MutableState<String>,
    private val sourceStatus: MutableState<String>,
    private val tab: MutableState<String>,
    private val scope: CoroutineScope,
    private val editor: MutableState<JSONObject?>,
    private val templates: MutableState<List<JSONObject>>,
    private val selectedCategoryId: MutableIntState,
    private val selectedChannelId: MutableIntState,
    private val api: NativeIptvApi,
    private val token: String,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val categoryName: MutableState<String>,
    private val channelName: MutableState<String>,
    private val channelUrl: MutableState<String>,
    private val channelEpg: MutableState<String>,
    private val channelArchiveDays: MutableState<String>,
    private val targetCategoryId: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Arguments are positional, so their order must match chooseNativeIptvSource's parameter
        // list. Swapping two MutableIntState or MutableState<String> holders would still compile
        // but would write to the wrong field.
        chooseNativeIptvSource(
            selectedSourceId,
            selectedClientId,
            clients,
            sourceName,
            sourceUrls,
            sourceDomain,
            sourceSlug,
            routeMode,
            sourceStatus,
            tab,
            scope,
            editor,
            templates,
            selectedCategoryId,
            selectedChannelId,
            api,
            token,
            busy,
            message,
            categoryName,
            channelName,
            channelUrl,
            channelEpg,
            channelArchiveDays,
            targetCategoryId,
            source,
        )
    }
}
