package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Opens the profile section named by this tab chip.
 */
internal class ProfileSectionSelectClick(
	private val tab: String,
	private val meTab: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		meTab.value = tab
	}
}
