/*
 * Turns text shared into the app by another app into pending wish-list entries kept as a JSON
 * array in private SharedPreferences, and later hands them over for import. saveFromIntent gathers
 * the shared strings and passes them to parseSharedText, which picks a URL, matches it against the
 * stores table, and builds an entry with a title, price, store name and color. consumePending,
 * pendingCount and hasPending read the same preference key, and consumePending clears it. Entries
 * are de-duplicated by URL only.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

object ShoppingWishShare {
    private const val PendingKey = "items"
    private const val PrefsName = "gks_finance_pending_wishes"
    private val urlRegex = Regex("https?://[^\\s<>\"']+", RegexOption.IGNORE_CASE)
    private val priceRegex = Regex("", RegexOption.IGNORE_CASE)
    /**
     * Order matters: detectStore returns the first entry whose host and path rules match, so a
     * host shared by two entries resolves to the earlier one.
     */
    private val stores = listOf(
        ShoppingStore("Coupang", listOf("coupang.com", "link.coupang.com", "m.coupang.com"), listOf("/vp/products/", "/products/")),
        ShoppingStore("AliExpress", listOf("aliexpress.com", "aliexpress.us", "a.aliexpress.com", "s.click.aliexpress.com"), listOf("/item/", "")),
        ShoppingStore("UNIQLO", listOf("uniqlo.com", ""), listOf("", "")),
        ShoppingStore("", listOf("", ""), listOf("", "")),
        ShoppingStore("Danawa", listOf("danawa.com", "prod.danawa.com", "m.danawa.com"), listOf("/info/", "prod_c")),
        ShoppingStore("", listOf("", "", ""), listOf("/products/", "/product/")),
        ShoppingStore("Gmarket", listOf("gmarket.co.kr", "item.gmarket.co.kr", "global.gmarket.co.kr", ""), listOf("/Item", "/item")),
        ShoppingStore("Naver Shopping", listOf("shopping.naver.com", "smartstore.naver.com", "brand.naver.com", "m.shopping.naver.com", "m.smartstore.naver.com"), listOf("/products/", "/catalog/", "/home")),
        ShoppingStore("", listOf("", "", "", "", ""), listOf("/item/", "itemView.ssg")),
        ShoppingStore("LotteON", listOf("lotteon.com", "", "m.lotteon.com"), listOf("", "/product/")),
        ShoppingStore("Musinsa", listOf("musinsa.com", "", "store.musinsa.com"), listOf("/products/")),
        ShoppingStore("", listOf("", "", "", ""), listOf("/products/", "/product")),
        ShoppingStore("Auction", listOf("auction.co.kr", "itempage3.auction.co.kr", ""), listOf("/DetailView", "/item")),
        ShoppingStore("Olive Young", listOf("oliveyoung.co.kr", "m.oliveyoung.co.kr"), listOf("/goods/")),
        ShoppingStore("Kurly", listOf("", "", ""), listOf("/goods/")),
        ShoppingStore("TodayHouse", listOf("", ""), listOf("/productions/", "/goods/")),
        ShoppingStore("ABLY", listOf("", ""), listOf("/goods/")),
        ShoppingStore("Zigzag", listOf("zigzag.kr", "store.zigzag.kr"), listOf("/catalog/")),
        ShoppingStore("Homeplus", listOf("homeplus.co.kr", "front.homeplus.co.kr"), listOf("/item/"))
    )

    /**
     * Returns false for a null intent, for any action other than ACTION_SEND, or when the text has
     * no URL. It returns true even when an entry with the same URL was already stored and nothing
     * was added.
     */
    fun saveFromIntent(context: Context, intent: Intent?): Boolean {
        if (intent == null || intent.action != Intent.ACTION_SEND) return false
        // The title, subject, text and every clip item are joined with newlines, so the URL, title
        // and price can come from different parts of the share.
        val shared = listOfNotNull(
            intent.getStringExtra(Intent.EXTRA_TITLE),
            intent.getStringExtra(Intent.EXTRA_SUBJECT),
            intent.getStringExtra(Intent.EXTRA_TEXT),
            intent.clipData?.let { clip -> (0 until clip.itemCount).joinToString("\n") { clip.getItemAt(it).coerceToText(context).toString() } }
        ).joinToString("\n").trim()
        val item = parseSharedText(shared) ?: return false
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        // If the stored value does not parse, the code starts from an empty array, and the write
        // below then replaces the unreadable value.
        val items = runCatching { JSONArray(prefs.getString(PendingKey, "[]")) }.getOrDefault(JSONArray())
        val url = item.optString("url")
        if (objects(items).none { it.optString("url") == url }) items.put(item)
        prefs.edit().putString(PendingKey, items.toString()).apply()
        return true
    }

    /**
     * Returns the stored entries and removes the key only when at least one was read. An empty or
     * unparsable store is left as it is.
     */
    fun consumePending(context: Context): List<JSONObject> {
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        val items = runCatching { JSONArray(prefs.getString(PendingKey, "[]")) }.getOrDefault(JSONArray())
        return objects(items).also { if (it.isNotEmpty()) prefs.edit().remove(PendingKey).apply() }
    }

    /**
     * Counts the array's elements, or returns 0 when the stored value does not parse.
     */
    fun pendingCount(context: Context): Int {
        val prefs = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)
        return runCatching { JSONArray(prefs.getString(PendingKey, "[]")).length() }.getOrDefault(0)
    }

    fun hasPending(context: Context): Boolean = pendingCount(context) > 0

    /**
     * Falls back to the URL's host label when no store rule matches.
     */
    fun storeNameForUrl(url: String): String = detectStore(url)?.name ?: hostLabel(url).ifBlank { "" }

    private fun parseSharedText(text: String): JSONObject? {
        val urls = extractUrls(text)
        // Prefers the first URL that a store rule recognises, then falls back to the first URL
        // found. Text with no URL yields null.
        val url = urls.firstOrNull { detectStore(it) != null } ?: urls.firstOrNull() ?: return null
        val store = detectStore(url) ?: ShoppingStore(hostLabel(url), emptyList(), emptyList())
        val title = extractTitle(text, url, store.name)
        val price = extractPrice(text)
        // The target and current price both take the extracted price, which is 0 when none is
        // found. Progress starts at zero.
        return JSONObject()
            .put("title", title)
            .put("url", url)
            .put("store", store.name)
            .put("goal_type", "wish")
            .put("type", "wish")
            .put("target_krw", price)
            .put("price_krw", price)
            .put("saved_krw", 0)
            .put("progress_percent", 0)
            .put("wish_state", "want")
            .put("planned_on", "")
            .put("completed_at", "")
            .put("created_at", today())
            .put("color", storeColor(store.name))
    }

    /**
     * A match ends at whitespace, angle brackets or quotes. distinct keeps the first occurrence,
     * so the original order is preserved.
     */
    private fun extractUrls(text: String): List<String> = urlRegex.findAll(text).map {
        it.value.trim().trimEnd(*charArrayOf())
    }.distinct().toList()

    /**
     * Skips blank lines, lines containing "http" and lines with a price match. The title is the
     * first remaining line of at least two characters, cut to 80 characters, or else a label built
     * from the store and product code.
     */
    private fun extractTitle(text: String, url: String, store: String): String {
        val lines = text.lines().map { it.trim() }
            .filter { it.isNotBlank() && !it.contains("http", ignoreCase = true) && priceRegex.find(it) == null }
        val candidate = lines.map { Regex("").replace(it, " ").trim(*charArrayOf()) }.firstOrNull { it.length >= 2 }
        return candidate?.take(80) ?: (store + "" + productCode(url).ifBlank { "из ссылки" })
    }

    /**
     * Keeps only the digits of the first price match, so a match like "12,900 KRW" gives 12900. It
     * returns 0 when there is no match, no digits, or a number too large for Int.
     */
    private fun extractPrice(text: String): Int {
        val raw = priceRegex.find(text)?.value.orEmpty().filter { it.isDigit() }
        return raw.toIntOrNull() ?: 0
    }

    private fun detectStore(url: String): ShoppingStore? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null
        val host = (uri.host ?: "").removePrefix("").lowercase()
        val path = (uri.encodedPath ?: "").lowercase()
        val query = (uri.encodedQuery ?: "").lowercase()
        // A host match counts when a path hint is found, or when the host contains the store's main domain
        return stores.firstOrNull { store ->
            store.hosts.any { storeHost -> host == storeHost || host.endsWith(".$storeHost") } &&
                (store.pathHints.isEmpty() ||
                    store.pathHints.any { hint -> path.contains(hint.lowercase()) || query.contains(hint.lowercase()) } ||
                    host.contains(store.hosts.first()))
        }
    }

    private fun hostLabel(url: String): String = runCatching {
        Uri.parse(url).host.orEmpty().removePrefix("").ifBlank { "" }
    }.getOrDefault("")

    /**
     * Returns the last path segment before its first dot when it contains a digit, so
     * "/item/12345.html" gives "12345". Otherwise it returns the first non-blank query parameter
     * from the key list, or an empty string.
     */
    private fun productCode(url: String): String {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return ""
        val segment = uri.pathSegments.lastOrNull()?.substringBefore(".")?.takeIf { it.any(Char::isDigit) }
        if (!segment.isNullOrBlank()) return segment
        return listOf("goodscode", "goodsCode", "productId", "itemId", "vendorItemId").firstNotNullOfOrNull { key ->
            uri.getQueryParameter(key)?.takeIf { it.isNotBlank() }
        }.orEmpty()
    }

    /**
     * Matching is case-insensitive on the store name that parseSharedText stored.
     */
    private fun storeColor(name: String): String = when (name.lowercase()) {
        "aliexpress" -> ""
        "gmarket" -> ""
        "danawa" -> ""
        "naver shopping" -> ""
        "coupang" -> ""
        "lotteon" -> ""
        "musinsa" -> ""
        "uniqlo" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        "" -> ""
        else -> ""
    }
}
