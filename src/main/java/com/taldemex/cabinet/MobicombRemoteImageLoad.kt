/*
 * Wraps loadBitmap for one URL as a suspend lambda that ignores its scope; the result may be null.
 */
package com.taldemex.cabinet

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class MobicombRemoteImageLoad(
  private val url: String,
) : suspend (CoroutineScope) -> Bitmap? {
  override suspend fun invoke(scope: CoroutineScope): Bitmap? = loadBitmap(url)
}
