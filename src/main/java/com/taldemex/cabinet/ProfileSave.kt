/*
 * Saves the edited profile. When invoked, it reads each edit field from Compose state and blanks
 * the VIP-only style fields when canUseVipStyle is false. It then passes the token and seventeen
 * field values to Spi4kaApi.updateProfile inside apiRun, together with onMessage and reload. The
 * block ends with a success text as its result.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ProfileSave(
	private val onMessage: (String) -> Unit,
	private val reload: () -> Unit,
	private val token: String,
	private val canUseVipStyle: Boolean,
	private val editDisplayNameState: MutableState<String>,
	private val editFullNameState: MutableState<String>,
	private val editPhoneState: MutableState<String>,
	private val editEmailState: MutableState<String>,
	private val editDisplayColorState: MutableState<String>,
	private val editDisplayFontState: MutableState<String>,
	private val editCompanyNameState: MutableState<String>,
	private val editCompanyColorState: MutableState<String>,
	private val editCompanyFontState: MutableState<String>,
	private val editCompanyProfileTypeState: MutableState<String>,
	private val editRepresentedCompanyState: MutableState<String>,
	private val editCompanyPositionState: MutableState<String>,
	private val editFrameColorState: MutableState<String>,
	private val editFrameStyleState: MutableState<String>,
	private val editShowcaseColorState: MutableState<String>,
	private val editShowcaseEffectState: MutableState<String>,
	private val editShowcaseStyleJsonState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(receiver: CoroutineScope) {
		// The block's result is the string on its last line, so the update call must stay before
		// it.
		apiRun(onMessage, reload) {
			// Values are read when the save runs, not when ProfileSave is built, so the save sends
			// whatever the fields hold at that moment.
			val displayName = editDisplayNameState.value
			val fullName = editFullNameState.value
			val phone = editPhoneState.value
			val email = editEmailState.value
			val displayColor = editDisplayColorState.value
			// VIP-only style fields are sent empty (or as the default type) without VIP access.
			val displayFont = if (canUseVipStyle) editDisplayFontState.value else ""
			val companyName = if (canUseVipStyle) editCompanyNameState.value else ""
			val companyColor = if (canUseVipStyle) editCompanyColorState.value else ""
			val companyFont = if (canUseVipStyle) editCompanyFontState.value else ""
			// Unlike the other VIP fields, this one falls back to "company" instead of an empty
			// string, so a non-VIP save sends "company" whatever the state holds.
			val companyProfileType = if (canUseVipStyle) editCompanyProfileTypeState.value else "company"
			val representedCompany = if (canUseVipStyle) editRepresentedCompanyState.value else ""
			val companyPosition = if (canUseVipStyle) editCompanyPositionState.value else ""
			// Frame color and style are sent as edited regardless of canUseVipStyle, like the
			// name, contact and display color fields.
			val frameColor = editFrameColorState.value
			val frameStyle = editFrameStyleState.value
			val showcaseColor = if (canUseVipStyle) editShowcaseColorState.value else ""
			val showcaseEffect = if (canUseVipStyle) editShowcaseEffectState.value else ""
			val showcaseStyleJson = if (canUseVipStyle) editShowcaseStyleJsonState.value else ""
			// Arguments are positional and all but one are strings, so their order must match
			// updateProfile's parameter list; swapping two of them would still compile.
			Spi4kaApi.updateProfile(token, displayName, fullName, phone, email, displayColor, displayFont, companyName, companyColor, companyFont, companyProfileType, representedCompany, companyPosition, frameColor, frameStyle, showcaseColor, showcaseEffect, showcaseStyleJson)
			"Профиль сохранён"
		}
	}
}
