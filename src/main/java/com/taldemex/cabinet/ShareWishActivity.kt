/*
 * Saves a shared link through ShoppingWishShare.saveFromIntent and shows a toast with the result.
 * The activity then closes at once, without a visible screen.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

class ShareWishActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val saved = ShoppingWishShare.saveFromIntent(this, intent)
        Toast.makeText(
            this,
            if (saved) "Желание сохранено в Клиенты Услуги" else "Клиенты Услуги: ссылка магазина не найдена",
            Toast.LENGTH_SHORT,
        ).show()
        finish()
        // Passing zeros turns off the closing animation.
        overridePendingTransition(0, 0)
    }
}
