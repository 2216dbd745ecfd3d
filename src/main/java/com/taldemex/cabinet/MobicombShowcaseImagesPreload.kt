/*
 * Loads bitmaps one after another, in list order, for at most eight distinct image URLs from the
 * colour options, skipping options without a URL.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

internal class MobicombShowcaseImagesPreload(
    private val colorOptions: List<PhoneColorOption>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        colorOptions
            .mapNotNull { it.imageUrl }
            .distinct()
            .take(8)
            .forEach { loadBitmap(it) }
    }
}
