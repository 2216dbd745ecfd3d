/*
 * Handles a category visibility toggle. It updates the hidden-category set in Compose state, then
 * passes the new set with the other player-settings state to savePlayerSettings for saving.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ProfileTvCategoryVisibilityChange(
	private val titleKey: String,
	private val hiddenCategoriesState: MutableState<Set<String>>,
	private val categoryTitles: List<String>,
	private val playerSettings: JSONObject,
	private val scope: CoroutineScope,
	private val showCategoryBarState: MutableState<Boolean>,
	private val categoryOrderState: MutableState<List<String>>,
	private val playerSettingsSaveSeqState: MutableIntState,
	private val token: String,
	private val onMessage: (String) -> Unit,
	private val reload: () -> Unit,
	private val playerSettingsSavingState: MutableState<Boolean>,
) : (Boolean) -> Unit {
	override fun invoke(checked: Boolean) {
		// A checked category is shown, so it leaves the hidden set; an unchecked one joins it.
		val next = hiddenCategoriesState.value.toMutableSet()
		// Repeated toggles are harmless: adding a key that is already present or removing one that
		// is absent leaves the set unchanged.
		if (checked) next.remove(titleKey) else next.add(titleKey)
		// A new set is assigned instead of changing the old one in place, because in-place changes
		// would not go through the state's setter.
		hiddenCategoriesState.value = next

		// next is passed explicitly as well as through the state, so the save works from the set
		// just computed.
		savePlayerSettings(
			categoryTitles,
			playerSettings,
			scope,
			hiddenCategoriesState,
			showCategoryBarState,
			categoryOrderState,
			playerSettingsSaveSeqState,
			token,
			onMessage,
			reload,
			playerSettingsSavingState,
			next,
		)
	}
}
