/*
 * Renders one post card for each list index in a lazy list and connects it to shared editing and
 * feed state. Each call checks the change flags to decide whether to skip, then casts the item to
 * a JSONObject. Next it reads two handlers from the composer's remembered slots in a fixed order:
 * an edit opener built from editingPostState and showComposerState, then a post-update handler
 * built from categoriesState and feedState. Both handlers go to AdPostCard together with the
 * token, the client id and the message and reload callbacks.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import org.json.JSONObject

class AdFeedItem(
    private val items: List<Any?>,
    private val token: String,
    private val currentClientId: Int,
    private val categoriesState: MutableState<List<String>>,
    private val feedState: MutableState<List<JSONObject>>,
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val editingPostState: MutableState<JSONObject?>,
    private val showComposerState: MutableState<Boolean>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, flags: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var changed = flags
        if ((changed and 0b0110) == 0) {
            changed = changed or if (composer.changed(scope)) 0b0100 else 0b0010
        }
        // Index uses bits 4-5. 0b0010_0000 is set when the composer reports a new index, and
        // 0b0001_0000 when it is the same.
        if ((changed and 0b110000) == 0) {
            changed = changed or if (composer.changed(index)) 0b0010_0000 else 0b0001_0000
        }
        // Neither scope nor index changed: keep the previous composition
        if ((changed and 0b1001_0011) == 0b1001_0010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(-632812321, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        // Throws if the index is out of range or the item is not a JSONObject.
        val post = items[index] as JSONObject
        composer.startReplaceGroup(194618349)
        sourceInformation(composer, "C*5612@268211L132,5616@268388L25,5608@268015L520:MainActivity.kt#lodqiw")
        sourceInformationMarkerStart(composer, -1240642094, "CC(remember):MainActivity.kt#9igjgp")
        var rememberedEdit = composer.rememberedValue()
        // No keys are compared here, so the first handler stays in this slot, and later changes to
        // the two state holders do not replace it.
        if (rememberedEdit === Composer.Empty) {
            rememberedEdit = AdPostEditOpen(editingPostState, showComposerState)
            composer.updateRememberedValue(rememberedEdit)
        }
        @Suppress("UNCHECKED_CAST")
        val onEdit = rememberedEdit as (Any?) -> Unit
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, -1240636537, "CC(remember):MainActivity.kt#9igjgp")
        // The handler is rebuilt when either state holder is a different instance from the last
        // call. The two remembered slots are read in this order on every call, so swapping them
        // would give each the other's stored value.
        val invalid = composer.changed(categoriesState) or composer.changed(feedState)
        var rememberedUpdate = composer.rememberedValue()
        if (invalid || rememberedUpdate === Composer.Empty) {
            rememberedUpdate = AdFeedUpdate(
                categoriesState,
                feedState
            )
            composer.updateRememberedValue(rememberedUpdate)
        }
        @Suppress("UNCHECKED_CAST")
        val onPostUpdated = rememberedUpdate as (Any?) -> Unit
        sourceInformationMarkerEnd(composer)
        AdPostCard(
            post,
            token,
            currentClientId,
            onEdit,
            onPostUpdated,
            onMessage,
            reload,
            composer,
            0x0c00
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
