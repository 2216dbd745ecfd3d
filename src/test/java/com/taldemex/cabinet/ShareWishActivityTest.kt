/*
 * Robolectric tests of ShareWishActivity as a receiver of text/plain ACTION_SEND shares. Each
 * share builds and sets up the activity. The test then reads the latest toast and the pending
 * wishes kept by ShoppingWishShare. The same shop link shared twice, inside different surrounding
 * text, must leave a single pending wish. Text without a link must store nothing.
 */
package com.taldemex.cabinet

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareWishActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun share(text: String): ShareWishActivity {
        val intent = Intent(context, ShareWishActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text)
        // setup takes the activity through create, start and resume, so the share intent has been
        // handled by the time the activity is returned.
        return Robolectric.buildActivity(ShareWishActivity::class.java, intent).setup().get()
    }

    @Test fun sharedShopLinkIsStoredOnceAsPendingWish() {
        val url = "https://www.coupang.com/vp/products/7312"
        share("Посмотри это\n$url")
        val activity = share("$url\nещё раз")

        assertEquals("Желание сохранено в Клиенты Услуги", ShadowToast.getTextOfLatestToast())
        // The activity finishes itself once the share is handled.
        assertTrue(activity.isFinishing)
        val wishes = ShoppingWishShare.consumePending(context)
        assertEquals(1, wishes.size)
        assertEquals(url, wishes[0].getString("url"))
        assertEquals("Coupang", wishes[0].getString("store"))
        // consumePending returns the wishes and also empties the store, so nothing is pending
        // afterwards.
        assertFalse(ShoppingWishShare.hasPending(context))
    }

    @Test fun sharedTextWithoutLinkStoresNothing() {
        share("Купить кроссовки к лету")

        assertEquals("Клиенты Услуги: ссылка магазина не найдена", ShadowToast.getTextOfLatestToast())
        assertEquals(0, ShoppingWishShare.pendingCount(context))
    }
}
