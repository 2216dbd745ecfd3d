/*
 * Composes one row for each source in a lazy list and wires select, copy and open handlers to it.
 * The select handler, IptvAdminSourceSelectClick, receives the source together with the api, token
 * and coroutine scope. It also receives the shared MutableState holders for selection, the form
 * fields, tab, editor, templates, busy flag and message, so clicking a source gives it access to
 * all of that screen state. Copy and open are built from the Android Context and the source only.
 * The usual lazy-item change flags decide whether any of this runs.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Renders one source row with select, copy and open callbacks, each remembered separately
 * against its own inputs.
 */
internal class IptvAdminSourcesItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val api: NativeIptvApi,
    private val token: String,
    private val context: Context,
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
    private val editor: MutableState<JSONObject?>,
    private val templates: MutableState<List<JSONObject>>,
    private val selectedCategoryId: MutableIntState,
    private val selectedChannelId: MutableIntState,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val categoryName: MutableState<String>,
    private val channelName: MutableState<String>,
    private val channelUrl: MutableState<String>,
    private val channelEpg: MutableState<String>,
    private val channelArchiveDays: MutableState<String>,
    private val targetCategoryId: MutableIntState,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changedFlags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Scope bits (mask 0b0110) are taken from the caller when set. Otherwise the composer is
        // asked: 4 means changed and 2 means same.
        val itemChanged = if ((changedFlags and 0b0110) == 0) {
            changedFlags or if (composer.changed(itemScope)) 0b0100 else 2
        } else {
            changedFlags
        }
        // Index bits (mask 0b110000): if preset, itemChanged is ORed with itself and stays as it
        // was. If not, 32 or 16 is added. For example, changedFlags 0 with both inputs unchanged
        // gives 2|16 = 18.
        val effectiveChanged = itemChanged or if ((changedFlags and 0b110000) == 0) {
            if (composer.changed(index)) 0b100000 else 0b010000
        } else {
            itemChanged
        }
        // The row is skipped only when the 0x93-masked flags equal 146 and the composer is
        // skipping. The 18 above masks to 18, so the row is composed.
        if ((effectiveChanged and 0b010010011) == 0b010010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // A trace event is opened only while tracing is active. It pairs with the traceEventEnd
        // near the end of the method.
        if (isTraceInProgress()) {
            traceEventStart(-632812321, effectiveChanged, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The cast throws if an item in the list is not a JSONObject.
        val source = items[index] as JSONObject
        composer.startReplaceGroup(-2113556943)
        sourceInformation(
            composer,
            "C*1139@51137L24,1140@51204L46,1141@51293L45,1136@50951L417:NativeIptvAdminApp.kt#lodqiw",
        )
        // Reading intValue during composition makes this row recompose when the selected source
        // changes. A missing "id" reads as 0.
        val isSelected = selectedSourceId.intValue == source.optInt("id")
        sourceInformationMarkerStart(composer, -1869289015, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
        // The select handler is rebuilt when scope, api or source is a new instance or token
        // differs by equals. Otherwise the instance stored in the slot is reused.
        val selectInputsChanged = composer.changedInstance(scope) or composer.changedInstance(api) or
            composer.changed(token) or composer.changedInstance(source)
        val rememberedSelect = composer.rememberedValue()
        val onSelect = if (selectInputsChanged || rememberedSelect === Composer.Empty) {
            IptvAdminSourceSelectClick(
                source,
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
            ).also { composer.updateRememberedValue(it) }
        } else {
            rememberedSelect
        }
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -1869286849, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
        // Copy and open depend only on context and the source, so token or api changes leave
        // them intact.
        val copyInputsChanged = composer.changedInstance(context) or composer.changedInstance(source)
        // Each remember block reads the next slot in order, so select, copy and open must stay in
        // this sequence on every composition.
        val rememberedCopy = composer.rememberedValue()
        val onCopy = if (copyInputsChanged || rememberedCopy === Composer.Empty) {
            IptvAdminSourceCopyClick(context, source).also { composer.updateRememberedValue(it) }
        } else {
            rememberedCopy
        }
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -1869284002, "CC(remember):NativeIptvAdminApp.kt#9igjgp")
        // Open uses the same inputs as copy: it is rebuilt only for a new context or source
        // instance.
        val openInputsChanged = composer.changedInstance(context) or composer.changedInstance(source)
        val rememberedOpen = composer.rememberedValue()
        val onOpen = if (openInputsChanged || rememberedOpen === Composer.Empty) {
            IptvAdminSourceOpenClick(context, source).also { composer.updateRememberedValue(it) }
        } else {
            rememberedOpen
        }
        sourceInformationMarkerEnd(composer)
        // SourceRow receives the handlers in select, copy, open order, with changed 0 so that it
        // checks its own inputs.
        SourceRow(source, isSelected, onSelect as () -> Unit, onCopy as () -> Unit, onOpen as () -> Unit, composer, 0)
        // This closes the replace group opened before the remember blocks; every path that opens
        // it reaches this line.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
