package com.taldemex.cabinet

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope

internal class MobicombPhonesAppRemotePhoneImageLoadedClosure2x1x1(
  private val url: String,
) : suspend (CoroutineScope) -> Bitmap? {
  /**
   * Returns whatever loadBitmap gives for the url, including null.
   */
  override suspend fun invoke(scope: CoroutineScope): Bitmap? = loadBitmap(url)
}
