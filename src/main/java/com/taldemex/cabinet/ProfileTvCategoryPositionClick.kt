/*
 * Click handler that opens the position picker for one category by storing its titleKey in
 * positionPickerKeyState.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class ProfileTvCategoryPositionClick(
	private val titleKey: String,
	private val positionPickerKeyState: MutableState<String?>,
) : () -> Unit {
	override fun invoke() {
		positionPickerKeyState.value = titleKey
	}
}
