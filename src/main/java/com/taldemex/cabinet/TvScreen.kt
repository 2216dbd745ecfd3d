package com.taldemex.cabinet

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * The TV tab over the me payload's player: its categories (each with channels and their stream routes), the
 * route mode and the settings the cabinet saves for it (hidden categories, their order, the category bar).
 * The full layout keeps the selection across restarts and plays through IptvVideo2 with its route fallback;
 * a low-RAM device gets the light layout, a plain list played by IptvVideo.
 */
@Composable
internal fun TvScreen(token: String, payload: JSONObject?, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    // Read once per composition lifetime. If the service is unavailable, the result is false and
    // the full layout is used.
    val light = remember { context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true }
    // A missing payload or player gives an empty object, so there are no categories and visible is
    // empty.
    val player = payload?.let { obj(it, "player") } ?: JSONObject()
    val categories = objects(arr(player, "categories"))
    val settings = obj(player, "settings")
    // Hidden categories are matched by exact title.
    val hidden = strings(arr(settings, "hidden_categories"))
    // Example: titles A, B, C, D with hidden [B] and order [D, A] give visible [3, 0, 2]. C is not
    // named, so it sorts after the named ones, and the stable sort keeps unnamed categories in
    // their original order.
    val order = strings(arr(settings, "category_order"))
    // Positions of the shown categories, in the saved order; categories the order doesn't name follow.
    val visible = categories.indices.filter { categories[it].optString("title") !in hidden }
        .sortedBy { order.indexOf(categories[it].optString("title")).let { position -> if (position < 0) order.size else position } }
    // When the setting is absent, the bar is shown.
    val showCategoryBar = settings.optBoolean("show_category_bar", true)
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        if (light) LightTvLayout(player, categories, visible, showCategoryBar, onMessage)
        else FullTvLayout(token, player, categories, visible, showCategoryBar, settings, onMessage)
    }
}

@Composable
private fun ColumnScope.FullTvLayout(
    token: String,
    player: JSONObject,
    categories: List<JSONObject>,
    visible: List<Int>,
    showCategoryBar: Boolean,
    settings: JSONObject,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    // The prefs are also kept in a top-level variable so persistTvSelection, called from click
    // handlers without a Context, can write to them.
    val prefs = remember { context.getSharedPreferences("gks_cabinet", Context.MODE_PRIVATE).also { tvSelectionPrefs = it } }
    // The saved value is a position in categories, not in visible. With nothing saved, it falls
    // back to the first visible position, or 0 when none is visible.
    val categoryIndex = remember { mutableIntStateOf(prefs.getInt("tv_category_index", visible.firstOrNull() ?: 0)) }
    val selectedCategoryTitle = remember { mutableStateOf(prefs.getString("tv_category_title", null).orEmpty()) }
    // -1 matches no row position, so nothing is highlighted until a channel is picked.
    val selectedIndex = remember { mutableIntStateOf(prefs.getInt("tv_channel_index", -1)) }
    val selectedName = remember { mutableStateOf(prefs.getString("tv_channel_name", null).orEmpty()) }
    val selectedUrl = remember { mutableStateOf(prefs.getString("tv_channel_url", null).orEmpty()) }
    val selectedFallbackUrl = remember { mutableStateOf(prefs.getString("tv_channel_fallback_url", null).orEmpty()) }
    // Route URLs are not saved, so after a restart this list starts empty even when a URL was
    // restored.
    val selectedRouteUrls = remember { mutableStateOf(emptyList<String>()) }
    val autoplay = remember { mutableStateOf(prefs.getBoolean("tv_autoplay", false)) }
    // A saved index past the end of categories yields no channels instead of throwing.
    val channels = categories.getOrNull(categoryIndex.intValue)?.let { objects(arr(it, "channels")) }.orEmpty()
    // Row positions double as row keys, so keys are unique within a category but repeat across
    // categories.
    val channelItems = channels.indices.toList()
    // A restored URL brings the player back at once, with autoplay as it was saved.
    if (selectedUrl.value.isNotBlank()) {
        IptvVideo2(token, settings, selectedUrl.value, selectedFallbackUrl.value, selectedRouteUrls.value, selectedName.value, autoplay.value, onMessage)
    } else {
        Text("Выберите канал", color = TextMuted, fontSize = 14.sp)
    }
    // Both handler objects are built again on every recomposition, with the current state holders.
    val chip = TvCategoryChipsItem(
        visible, categories, categoryIndex, selectedCategoryTitle, player, selectedIndex, selectedName, selectedUrl,
        selectedFallbackUrl, selectedRouteUrls, autoplay,
    )
    val row = TvChannelRowsItem(
        channelItems, channels, selectedIndex, selectedName, selectedUrl, player, selectedFallbackUrl, selectedRouteUrls,
        autoplay, categoryIndex, selectedCategoryTitle, onMessage,
    )
    // weight(1f) gives the list the space left below the player.
    LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // With the bar turned off, the channels of the current category are still listed.
        if (showCategoryBar) item {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    visible.size,
                    key = TvCategoryChipsKey({ item -> item!! }, visible),
                    contentType = TvCategoryChipsContentType(
                        TvCategoryChipsDefaultContentType,
                        visible,
                    ),
                ) { index -> chip(this, index) }
            }
        }
        items(
            channelItems.size,
            key = TvChannelRowsKey({ item -> item!! }, channelItems),
            contentType = TvChannelRowsContentType(
                TvChannelRowsDefaultContentType,
                channelItems,
            ),
        ) { index -> row(this, index) }
    }
}

@Composable
private fun ColumnScope.LightTvLayout(player: JSONObject, categories: List<JSONObject>, visible: List<Int>, showCategoryBar: Boolean, onMessage: (String) -> Unit) {
    // The light layout restores nothing from prefs. It always opens on the first visible category
    // with no channel chosen.
    val categoryIndex = remember { mutableIntStateOf(visible.firstOrNull() ?: 0) }
    val selectedName = remember { mutableStateOf("") }
    val selectedUrl = remember { mutableStateOf("") }
    val autoplay = remember { mutableStateOf(false) }
    val channels = categories.getOrNull(categoryIndex.intValue)?.let { objects(arr(it, "channels")) }.orEmpty()
    if (selectedUrl.value.isNotBlank()) {
        IptvVideo(selectedUrl.value, autoplay.value)
        Text(selectedName.value, color = TextMain, fontSize = 15.sp)
    } else {
        Text("Выберите канал", color = TextMuted, fontSize = 14.sp)
    }
    val chip = TvLightCategoryChipsItem(visible, categories, categoryIndex)
    // The channel list is passed directly, so rows index into it rather than through positions.
    val row = TvLightChannelRowsItem(channels, player, selectedName, selectedUrl, autoplay, onMessage)
    LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (showCategoryBar) item {
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    visible.size,
                    key = TvLightCategoryChipsKey({ position -> position }, visible),
                    contentType = TvLightCategoryChipsContentType(
                        TvLightCategoryChipsDefaultContentType,
                        visible,
                    ),
                ) { index -> chip(this, index) }
            }
        }
        items(
            channels.size,
            key = TvLightChannelRowsKey({ channel -> channel.optInt("id") }, channels),
            contentType = TvLightChannelRowsContentType(
                TvLightChannelRowsDefaultContentType,
                channels,
            ),
        ) { index -> row(this, index) }
    }
}

/**
 * One entry per array element, each converted with optString.
 */
private fun strings(array: JSONArray): List<String> = List(array.length()) { array.optString(it) }

/** The cabinet's prefs, where the full TV layout keeps its selection; set when the layout opens. */
private var tvSelectionPrefs: SharedPreferences? = null

/**
 * These names must match the keys written in persistTvSelection, or forgetTvSelection will leave
 * some values behind.
 */
private val tvSelectionKeys = listOf(
    "tv_category_index", "tv_category_title", "tv_channel_index", "tv_channel_name", "tv_channel_url", "tv_channel_fallback_url", "tv_autoplay",
)

/** Saves the TV selection, which the full layout opens with next time. */
internal fun persistTvSelection(
    categoryIndex: MutableIntState,
    selectedCategoryTitle: MutableState<String>,
    selectedIndex: MutableIntState,
    selectedName: MutableState<String>,
    selectedUrl: MutableState<String>,
    selectedFallbackUrl: MutableState<String>,
    autoplay: MutableState<Boolean>,
) {
    // Does nothing until FullTvLayout has set the prefs. apply updates memory at once and writes
    // to disk in the background.
    tvSelectionPrefs?.edit()
        ?.putInt("tv_category_index", categoryIndex.intValue)
        ?.putString("tv_category_title", selectedCategoryTitle.value)
        ?.putInt("tv_channel_index", selectedIndex.intValue)
        ?.putString("tv_channel_name", selectedName.value)
        ?.putString("tv_channel_url", selectedUrl.value)
        ?.putString("tv_channel_fallback_url", selectedFallbackUrl.value)
        ?.putBoolean("tv_autoplay", autoplay.value)
        ?.apply()
}

/** Drops the saved TV selection (a new session starts with none). */
internal fun forgetTvSelection(context: Context) {
    // Uses the same file name as FullTvLayout, so it clears the same store even if the TV tab was
    // never opened.
    val editor = context.getSharedPreferences("gks_cabinet", Context.MODE_PRIVATE).edit()
    // Removing a key that is absent is harmless.
    tvSelectionKeys.forEach(editor::remove)
    editor.apply()
}

/**
 * The channel's stream URLs, best first: its routes ({mode, url}) of the player's route mode (the part of
 * route_mode before ":", e.g. "vpn_proxy" of "vpn_proxy:tv_stable"), then its other routes, then its
 * stream_url; blanks and repeats dropped.
 */
internal fun JSONObject.channelRouteUrls(player: JSONObject): List<String> {
    // Without a ":", the whole route_mode is the mode. Example: with route_mode
    // "vpn_proxy:tv_stable", routes [{direct, u1}, {vpn_proxy, u2}] and stream_url u1, the result
    // is [u2, u1]. Routes of the matching mode sort first because false sorts before true, and the
    // sort is stable.
    val mode = player.optString("route_mode").substringBefore(":")
    // URLs are trimmed before the blank and duplicate checks, so " u1" and "u1" count as one
    // entry.
    return objects(arr(this, "routes")).sortedBy { it.optString("mode") != mode }.map { it.optString("url").trim() }
        .plus(optString("stream_url").trim())
        .filter { it.isNotBlank() }
        .distinct()
}

/** The URL the channel plays first, blank when it has none. */
internal fun JSONObject.channelStreamUrl(player: JSONObject): String = channelRouteUrls(player).firstOrNull().orEmpty()

/** The URL to try when the first fails, blank when the channel has only one. */
internal fun JSONObject.channelFallbackStreamUrl(player: JSONObject): String = channelRouteUrls(player).getOrNull(1).orEmpty()

/** The position of the first channel with a stream URL, -1 when none has one. */
internal fun JSONObject.firstPlayableIndex(channels: List<JSONObject>): Int = channels.indexOfFirst { it.channelStreamUrl(this).isNotBlank() }
