/*
 * Builds the RU Mobile phone store's catalogue and prices from built-in phones, plans and discount
 * choices, merged with a config fetched from the admin's server. loadRuMobileConfig parses the
 * server's JSON through ruMobileConfigFrom and phoneDeviceFrom. A part the reply lacks falls back
 * to DefaultRuMobileConfig, and any failure returns the whole default. storeDevices then applies
 * the config's per-phone overrides to BuiltInPhones plus the custom phones. quoteFor turns a
 * device, two plans and ExtraDiscountSettings into a PaymentQuote, which applicationSummary
 * formats as text that openApplicationSms can put into an SMS. The remaining helpers load and
 * cache pictures, read cabinet replies and fill Compose states with captcha checks.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** How the line joins the operator; it picks which of the device's support tables applies. */
internal enum class ConnectionOption(val id: String, val title: String) {
    /**
     * deviceSupportFor maps each entry to one table: NewLine to planSupportNew, NumberTransfer to
     * planSupportMnp and DeviceChange to planSupportChange.
     */
    NewLine("new", "Новое подключение"),
    NumberTransfer("mnp", "Перенос номера"),
    DeviceChange("change", "Смена телефона"),
}

/** A payment card that takes a fixed amount off the monthly bill. */
internal data class CreditCardDiscountOption(val id: String, val title: String, val monthlyDiscount: Int)

/**
 * quoteFor takes the monthly discount off both the first-six and the later monthly sums, each
 * floored at zero; "none" with 0 leaves the quote unchanged.
 */
internal val CreditCardDiscountOptions = listOf(
    CreditCardDiscountOption("none", "Без карты", 0),
    CreditCardDiscountOption("partner", "Партнёрская карта", 15_000),
    CreditCardDiscountOption("partner-plus", "Партнёрская карта Плюс", 22_000),
)

/** A bundle with the operator's other services that takes a share off the plan. */
internal data class CarrierBundleDiscountOption(val id: String, val title: String, val percent: Int)

/**
 * quoteFor applies the percent to each plan's price with integer division, e.g. 10% of 69_000
 * gives 6_900.
 */
internal val CarrierBundleDiscountOptions = listOf(
    CarrierBundleDiscountOption("none", "Без объединения", 0),
    CarrierBundleDiscountOption("home-internet", "С домашним интернетом", 10),
    CarrierBundleDiscountOption("internet-tv", "Интернет и ТВ", 15),
)

/**
 * The phone is kept as written; openApplicationSms strips it down to digits and plus signs.
 */
internal data class ContactPhone(val title: String, val phone: String)

/** The store's numbers: the first also receives applications by SMS when the server refuses them. */
internal val ContactPhones = listOf(
    ContactPhone("Консультант RU Mobile", "+82 10-5555-0100"),
    ContactPhone("Поддержка", "+82 10-5555-0101"),
)

/**
 * applicationSummary puts the chosen operator's title into the application text.
 */
internal val StoreOperators = listOf(
    OperatorOption("skt", "SKT", "Крупнейшая сеть", Color(0xFFE53935)),
    OperatorOption("kt", "KT", "Выгодно с интернетом", Color(0xFF212121)),
    OperatorOption("lgu", "LG U+", "Лучшая цена тарифа", Color(0xFFD81B60)),
)

/** The server that keeps the RU Mobile config and takes the store's orders (the admin's server). */
internal fun getRuMobileApiBaseUrl(): String = "https://admin-panel.example"

/**
 * Built-in pictures sit under the same server's media path, e.g. "galaxy-s25" gives
 * <base>/media/phones/galaxy-s25.png.
 */
private fun phoneImageUrl(name: String) = "${getRuMobileApiBaseUrl()}/media/phones/$name.png"

/** The phones the store sells out of the box; the config's overrides change them, its custom phones add to them. */
internal val BuiltInPhones = listOf(
    PhoneDevice(
        id = "galaxy-s25-256", code = "SM-S931N", maker = "samsung", name = "Galaxy S25", displayName = "Galaxy S25",
        family = "Galaxy S", model = "SM-S931N", memory = "256GB", event = false, factoryPrice = 1_155_000,
        support = 500_000, principal = 655_000, noticeDate = "2025-02-07", releaseYear = 2025, fresh = true,
        imageUrl = phoneImageUrl("galaxy-s25"), monthly24 = 29_100, discountPercent = 0,
        colorImages = mapOf("navy" to phoneImageUrl("galaxy-s25-navy"), "mint" to phoneImageUrl("galaxy-s25-mint")),
        colors = listOf(
            PhoneColorOption("navy", "Тёмно-синий", Color(0xFF26324A), dark = true),
            PhoneColorOption("mint", "Мятный", Color(0xFFB8E0D2)),
        ),
        planSupportNew = mapOf("premium" to 500_000, "standard" to 400_000),
        planSupportMnp = mapOf("premium" to 600_000, "standard" to 480_000),
        planSupportChange = mapOf("premium" to 450_000, "standard" to 350_000),
    ),
    PhoneDevice(
        id = "iphone-16-128", code = "A3287", maker = "apple", name = "iPhone 16", displayName = "iPhone 16",
        family = "iPhone", model = "A3287", memory = "128GB", event = false, factoryPrice = 1_250_000,
        support = 350_000, principal = 900_000, noticeDate = "2024-10-11", releaseYear = 2024, fresh = false,
        imageUrl = phoneImageUrl("iphone-16"), monthly24 = 40_000, discountPercent = 0,
        colors = listOf(
            PhoneColorOption("black", "Чёрный", Color(0xFF1C1C1E), dark = true),
            PhoneColorOption("pink", "Розовый", Color(0xFFF4C6D7)),
        ),
        planSupport = mapOf("premium" to 350_000, "standard" to 250_000),
    ),
    PhoneDevice(
        id = "galaxy-a16-128", code = "SM-A166N", maker = "samsung", name = "Galaxy A16", displayName = "Galaxy A16",
        family = "Galaxy A", model = "SM-A166N", memory = "128GB", event = true, factoryPrice = 319_000,
        support = 250_000, principal = 69_000, noticeDate = "2025-01-02", releaseYear = 2025, fresh = false,
        imageUrl = phoneImageUrl("galaxy-a16"), monthly24 = 3_100, discountPercent = 10, promo = true,
    ),
)

/** The config used when the server's can't be loaded, and for each part the server's lacks. */
internal val DefaultRuMobileConfig = RuMobileConfig(
    title = "RU Mobile",
    heroText = "Телефоны в рассрочку с поддержкой оператора",
    firstPlanIds = listOf("premium", "standard"),
    afterPlanIds = listOf("premium", "standard", "lte", "economy"),
    operatorPlanIds = emptyMap(),
    defaultTerm = 24,
    tariffs = listOf(
        PhonePlan("premium", "5G Премиум", 89_000, "Безлимит", "Первые 6 месяцев"),
        PhonePlan("standard", "5G Стандарт", 69_000, "110 ГБ", ""),
        PhonePlan("lte", "LTE 33", 33_000, "6 ГБ", ""),
        PhonePlan("economy", "Эконом", 25_000, "3 ГБ", ""),
    ),
    services = emptyList(),
    gifts = listOf(GiftOption("case", "Чехол", ""), GiftOption("glass", "Защитное стекло", "")),
    notifications = emptyList(),
    phones = emptyMap(),
    customPhones = emptyList(),
    additionalDiscount = 0,
)

/** The config the RU Mobile admin saved; the defaults when the server can't give it. */
internal suspend fun loadRuMobileConfig(): RuMobileConfig = withContext(Dispatchers.IO) {
    // A network error, a non-2xx status or bad JSON all end in getOrDefault, so the caller gets a
    // config in every case, at worst the defaults.
    runCatching {
        // Timeouts are in milliseconds: 7 s to connect and 12 s for each read. No method is set,
        // so HttpURLConnection sends GET.
        val connection = (URL("${getRuMobileApiBaseUrl()}/api/v1/mobicomb/config").openConnection() as HttpURLConnection).apply {
            connectTimeout = 7000
            readTimeout = 12000
            setRequestProperty("Accept", "application/json")
        }
        // error() throws IllegalStateException, which runCatching turns into the default config.
        if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
        // The body is read whole as UTF-8 before parsing.
        ruMobileConfigFrom(JSONObject(connection.inputStream.reader(Charsets.UTF_8).readText()))
    }.getOrDefault(DefaultRuMobileConfig)
}

/**
 * A missing array gives null, so callers can fall back to the default list. A present but empty
 * array gives an empty list, which replaces the default.
 */
private fun strings(array: JSONArray?): List<String>? = array?.let { (0 until it.length()).map(it::optString) }

/**
 * Maps a plan id to an amount. Values that aren't numbers become 0 through optInt, and a missing
 * object gives an empty map.
 */
private fun ints(json: JSONObject?): Map<String, Int> = json?.keys()?.asSequence()?.associateWith { json.optInt(it) }.orEmpty()

/**
 * Unlike optInt, returns null for an absent key or a JSON null, so an override replaces only the
 * fields the admin set.
 */
private fun JSONObject.optIntOrNull(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

private fun JSONObject.optStringOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/**
 * Each field falls back on its own. A blank string, a missing array or object, or a non-positive
 * term keeps DefaultRuMobileConfig's value, while a present array or object replaces it even when
 * empty.
 */
private fun ruMobileConfigFrom(json: JSONObject): RuMobileConfig {
    val defaults = DefaultRuMobileConfig
    return RuMobileConfig(
        title = json.optString("title").ifBlank { defaults.title },
        heroText = json.optString("hero_text").ifBlank { defaults.heroText },
        firstPlanIds = strings(json.optJSONArray("first_plan_ids")) ?: defaults.firstPlanIds,
        afterPlanIds = strings(json.optJSONArray("after_plan_ids")) ?: defaults.afterPlanIds,
        operatorPlanIds = json.optJSONObject("operator_plan_ids")?.let { map ->
            map.keys().asSequence().associateWith { id ->
                val lists = map.optJSONObject(id) ?: JSONObject()
                // An operator entry that is not an object, or a list that is missing, becomes
                // empty lists rather than the default plan ids.
                OperatorPlanIds(strings(lists.optJSONArray("first")).orEmpty(), strings(lists.optJSONArray("after")).orEmpty())
            }
        } ?: defaults.operatorPlanIds,
        defaultTerm = json.optInt("default_term").takeIf { it > 0 } ?: defaults.defaultTerm,
        tariffs = json.optJSONArray("tariffs")?.let { array ->
            objects(array).filterNot { it.optBoolean("hidden") }.map {
                // Hidden tariffs are dropped before mapping. A missing price reads as 0.
                PhonePlan(it.optString("id"), it.optString("title"), it.optInt("price"), it.optString("data"), it.optString("note"))
            }
        } ?: defaults.tariffs,
        services = json.optJSONArray("services")?.let { array ->
            objects(array).map {
                // A service counts as enabled and its scope as "all" when those keys are absent or
                // blank.
                ServiceOption(
                    it.optString("id"), it.optString("title"), it.optInt("price"), it.optString("note"), it.optString("type"),
                    it.optBoolean("enabled", true), it.optString("scope").ifBlank { "all" }, strings(it.optJSONArray("phone_ids")).orEmpty(),
                )
            }
        } ?: defaults.services,
        gifts = json.optJSONArray("gifts")?.let { array ->
            objects(array).map { GiftOption(it.optString("id"), it.optString("title"), it.optString("note")) }
        } ?: defaults.gifts,
        notifications = json.optJSONArray("notifications")?.let { array ->
            objects(array).map {
                // A notification without an "enabled" key counts as enabled.
                SiteNotification(it.optString("id"), it.optString("title"), it.optString("body"), it.optString("date"), it.optBoolean("enabled", true))
            }
        } ?: defaults.notifications,
        phones = json.optJSONObject("phones")?.let { map ->
            map.keys().asSequence().associateWith { id ->
                val item = map.optJSONObject(id) ?: JSONObject()
                // Absent keys stay null, so storeDevices keeps the phone's own value for them.
                // promo and enabled check only has(), so a JSON null there reads as false, and an
                // enabled of null then hides the phone.
                PhoneOverride(
                    publicName = item.optStringOrNull("public_name"),
                    factoryPrice = item.optIntOrNull("factory_price"),
                    support = item.optIntOrNull("support"),
                    principal = item.optIntOrNull("principal"),
                    imageUrl = item.optStringOrNull("image_url"),
                    colorImages = item.optJSONObject("color_images")?.let { images -> images.keys().asSequence().associateWith(images::optString) }.orEmpty(),
                    additionalDiscount = item.optIntOrNull("additional_discount"),
                    promo = if (item.has("promo")) item.optBoolean("promo") else null,
                    enabled = if (item.has("enabled")) item.optBoolean("enabled") else null,
                    giftText = item.optStringOrNull("gift_text"),
                )
            }
        } ?: defaults.phones,
        customPhones = json.optJSONArray("custom_phones")?.let { array -> objects(array).map(::phoneDeviceFrom) } ?: defaults.customPhones,
        additionalDiscount = json.optInt("additional_discount", defaults.additionalDiscount),
    )
}

/**
 * Builds a custom phone from the admin's JSON. Name and display name fill in for each other when
 * one is blank, and code falls back to the id.
 */
private fun phoneDeviceFrom(json: JSONObject): PhoneDevice {
    val id = json.optString("id")
    val name = json.optString("name").ifBlank { json.optString("display_name") }
    val factoryPrice = json.optInt("factory_price")
    val support = json.optInt("support")
    // When "principal" is absent it becomes factory price less support, floored at zero, e.g.
    // 400_000 and 450_000 give 0.
    return PhoneDevice(
        id = id,
        code = json.optString("code").ifBlank { id },
        maker = json.optString("maker"),
        name = name,
        displayName = json.optString("display_name").ifBlank { name },
        family = json.optString("family"),
        model = json.optString("model"),
        memory = json.optString("memory"),
        event = json.optBoolean("event"),
        factoryPrice = factoryPrice,
        support = support,
        principal = json.optInt("principal", (factoryPrice - support).coerceAtLeast(0)),
        noticeDate = json.optString("notice_date"),
        releaseYear = json.optInt("release_year"),
        fresh = json.optBoolean("fresh"),
        imageUrl = json.optString("image_url"),
        monthly24 = json.optInt("monthly24"),
        discountPercent = json.optInt("discount_percent"),
        colorImages = json.optJSONObject("color_images")?.let { images -> images.keys().asSequence().associateWith(images::optString) }.orEmpty(),
        colors = objects(json.optJSONArray("colors") ?: JSONArray()).map {
            // A missing or unparsable hex makes parseColor throw, and runCatching swaps in the
            // same fallback colour value that colorOptionsOf uses.
            PhoneColorOption(
                it.optString("id"), it.optString("title"),
                Color(runCatching { android.graphics.Color.parseColor(it.optString("hex")) }.getOrDefault(0xFF8E9AA6.toInt())),
                it.optBoolean("dark"), it.optStringOrNull("image_url"),
            )
        },
        planSupport = ints(json.optJSONObject("plan_support")),
        planSupportNew = ints(json.optJSONObject("plan_support_new")),
        planSupportMnp = ints(json.optJSONObject("plan_support_mnp")),
        planSupportChange = ints(json.optJSONObject("plan_support_change")),
        additionalDiscount = json.optInt("additional_discount"),
        promo = json.optBoolean("promo"),
    )
}

/** The phones on sale: built-in and custom ones with the admin's overrides, those switched off left out. */
internal fun storeDevices(config: RuMobileConfig): List<PhoneDevice> = (BuiltInPhones + config.customPhones).mapNotNull { device ->
    val override = config.phones[device.id]
    // A phone is hidden only when its override sets enabled to false. A phone without an override,
    // or with no enabled key, stays on sale.
    if (override?.enabled == false) return@mapNotNull null
    // With map plus, the override's picture for a colour id wins over the phone's own, and other
    // colours keep theirs.
    val colorImages = device.colorImages + override?.colorImages.orEmpty()
    // A blank public name or image URL in the override is ignored. The config-wide discount is
    // added to the phone's or the override's, e.g. 10_000 plus 5_000 gives 15_000.
    device.copy(
        displayName = override?.publicName?.takeIf { it.isNotBlank() } ?: device.displayName,
        factoryPrice = override?.factoryPrice ?: device.factoryPrice,
        support = override?.support ?: device.support,
        principal = override?.principal ?: device.principal,
        imageUrl = override?.imageUrl?.takeIf { it.isNotBlank() } ?: device.imageUrl,
        colorImages = colorImages,
        colors = device.colors.map { it.copy(imageUrl = colorImages[it.id] ?: it.imageUrl) },
        additionalDiscount = (override?.additionalDiscount ?: device.additionalDiscount) + config.additionalDiscount,
        promo = override?.promo ?: device.promo,
    )
}

/** The device's colours; one plain colour with the device's picture when it lists none. */
internal fun colorOptionsOf(device: PhoneDevice): List<PhoneColorOption> =
    device.colors.ifEmpty { listOf(PhoneColorOption("default", "Стандартный", Color(0xFF8E9AA6), imageUrl = device.imageUrl.ifBlank { null })) }

/**
 * A blank display name falls back to name, and blank memory is dropped so no space trails, e.g.
 * "Galaxy S25 256GB".
 */
internal fun displayNameWithMemory(device: PhoneDevice): String =
    listOf(device.displayName.ifBlank { device.name }, device.memory).filter { it.isNotBlank() }.joinToString(" ")

/**
 * The match ignores case. Any other maker just gets a capital first letter, e.g. "xiaomi" becomes
 * "Xiaomi".
 */
internal fun brandLabel(maker: String): String = when (maker.lowercase()) {
    "samsung" -> "Samsung"
    "apple" -> "Apple"
    else -> maker.replaceFirstChar { it.uppercase() }
}

/** A phone on the store's own promotion: it gets the app's promo discount. */
internal fun isMobicombPromo(device: PhoneDevice): Boolean = device.promo

/**
 * The 25% in the label is the same figure as SelectionDiscountPercent, which quoteFor applies in
 * plan mode.
 */
internal fun discountModeLabel(mode: DiscountMode): String = when (mode) {
    DiscountMode.DEVICE_SUPPORT -> "Скидка на телефон"
    DiscountMode.PLAN_DISCOUNT -> "Скидка 25% на тариф"
}

/** The operator's support for the phone on [plan]: the table for the connection type, then the general one, then the phone's own. */
internal fun deviceSupportFor(device: PhoneDevice, plan: PhonePlan?, connectionType: ConnectionOption): Int {
    // The connection type picks which of the three tables is searched first.
    val table = when (connectionType) {
        ConnectionOption.NewLine -> device.planSupportNew
        ConnectionOption.NumberTransfer -> device.planSupportMnp
        ConnectionOption.DeviceChange -> device.planSupportChange
    }
    // A plan id missing from that table falls to planSupport and then to the phone's flat support.
    // With no plan, the flat support is used directly. E.g. Galaxy S25 on premium with
    // NumberTransfer gives 600_000.
    return plan?.let { table[it.id] ?: device.planSupport[it.id] } ?: device.support
}

/**
 * A yearly rate, which quoteFor divides by 12 to get the monthly rate.
 */
private const val InstallmentYearRate = 0.059
/**
 * Taken off each plan only when the mode is not DEVICE_SUPPORT.
 */
private const val SelectionDiscountPercent = 25
/**
 * A plan priced at or above this gets PremiumPlanDiscount when the setting is on, so with the
 * default tariffs both 5G plans qualify, 69_000 included.
 */
private const val PremiumPlanMinimumPrice = 69_000
private const val PremiumPlanDiscount = 5_500

/** The share off the plan for lines joined together: 10% a line beyond the first, at most 30%. */
private fun togetherPercent(lines: Int) = ((lines - 1) * 10).coerceIn(0, 30)

/**
 * The price of the phone and plans over the contract: the operator's support (support mode) or 25% off the plans
 * (plan mode), the store's discounts, the phone's instalments at 5.9% a year, the plan held for the first six months
 * and the one after, less the card's monthly discount.
 */
internal fun quoteFor(
    device: PhoneDevice,
    months: Int,
    firstPlan: PhonePlan,
    afterPlan: PhonePlan,
    operator: OperatorOption,
    connectionType: ConnectionOption,
    discountSettings: ExtraDiscountSettings,
): PaymentQuote {
    // The two modes exclude each other: operator support applies only in DEVICE_SUPPORT, and the
    // 25% selection discount only otherwise.
    val supportMode = discountSettings.discountMode == DiscountMode.DEVICE_SUPPORT
    val original = device.factoryPrice
    // Support is looked up for the first plan only and is capped at the factory price.
    val support = if (supportMode) deviceSupportFor(device, firstPlan, connectionType).coerceIn(0, original) else 0
    // Each later discount is capped by what remains, in the order support, additional, promo, so
    // together they never exceed the price and the principal is never negative.
    val additional = device.additionalDiscount.coerceIn(0, original - support)
    // The promo percent applies to the factory price, not to the reduced one, e.g. Galaxy A16 at
    // 10% gives 31_900 before the cap.
    val appPromo = (if (isMobicombPromo(device)) original * device.discountPercent / 100 else 0).coerceIn(0, original - support - additional)
    val totalDiscount = support + additional + appPromo
    val principal = original - totalDiscount
    // Uses the annuity formula P·r/(1−(1+r)^−n) with r = 0.059/12, e.g. a principal of 655_000
    // over 24 months gives about 29_000 a month.
    val deviceMonthly = if (months > 0) {
        val rate = InstallmentYearRate / 12
        (principal * rate / (1 - (1 + rate).pow(-months))).roundToInt()
    } else 0
    // With no term the phone is paid outright: the monthly amount is 0 and the total is the
    // principal.
    val deviceTotal = if (months > 0) deviceMonthly * months else principal

    // Returns four discounts in a fixed order that the quote below reads back by index: selection,
    // together, premium, bundle.
    fun planDiscounts(plan: PhonePlan): List<Int> {
        val selection = if (supportMode) 0 else plan.price * SelectionDiscountPercent / 100
        val together = plan.price * togetherPercent(discountSettings.togetherLines) / 100
        val premium = if (discountSettings.premiumPlanDiscount && plan.price >= PremiumPlanMinimumPrice) PremiumPlanDiscount else 0
        val bundle = plan.price * discountSettings.carrierBundle.percent / 100
        return listOf(selection, together, premium, bundle)
    }
    val first = planDiscounts(firstPlan)
    val after = planDiscounts(afterPlan)
    // The sum is capped at the plan price so the net fee can't go negative. E.g. 89_000 in plan
    // mode with 3 lines and a 10% bundle gives 22_250 + 17_800 + 5_500 + 8_900 = 54_450, netting
    // 34_550.
    val firstPlanDiscount = first.sum().coerceAtMost(firstPlan.price)
    val afterPlanDiscount = after.sum().coerceAtMost(afterPlan.price)
    val firstPlanNet = firstPlan.price - firstPlanDiscount
    val afterPlanNet = afterPlan.price - afterPlanDiscount
    // The card's amount is a flat monthly sum, independent of the plan.
    val card = discountSettings.creditCard.monthlyDiscount
    // The card comes off each monthly sum, floored at zero, e.g. 29_000 + 34_550 − 15_000 =
    // 48_550.
    val firstSixMonthly = (deviceMonthly + firstPlanNet - card).coerceAtLeast(0)
    val afterSixMonthly = (deviceMonthly + afterPlanNet - card).coerceAtLeast(0)
    // The first plan is billed for up to six months and the after plan for the rest: 24 months
    // gives 6 × first + 18 × after, while 4 months gives 4 × first and nothing after. With no term
    // the total is the phone price alone.
    val fullContractTotal = if (months > 0) {
        firstSixMonthly * months.coerceAtMost(6) + afterSixMonthly * (months - 6).coerceAtLeast(0)
    } else deviceTotal
    // overpay is the instalment interest, the instalments' total minus the principal, and it is 0
    // with no term.
    return PaymentQuote(
        deviceOriginalPrice = original,
        devicePrincipal = principal,
        deviceSupport = support,
        additionalDiscount = additional,
        appPromoDiscount = appPromo,
        totalDiscount = totalDiscount,
        deviceMonthly = deviceMonthly,
        deviceTotal = deviceTotal,
        firstPlanNet = firstPlanNet,
        afterPlanNet = afterPlanNet,
        firstPlanDiscount = firstPlanDiscount,
        afterPlanDiscount = afterPlanDiscount,
        selectionDiscountFirst = first[0],
        selectionDiscountAfter = after[0],
        togetherDiscountFirst = first[1],
        togetherDiscountAfter = after[1],
        premiumDiscountFirst = first[2],
        premiumDiscountAfter = after[2],
        carrierBundleDiscountFirst = first[3],
        carrierBundleDiscountAfter = after[3],
        cardDiscount = card,
        firstSixMonthly = firstSixMonthly,
        afterSixMonthly = afterSixMonthly,
        fullContractTotal = fullContractTotal,
        overpay = deviceTotal - principal,
    )
}

/** The application as text: the order's details, and the SMS sent when the server refuses it. */
internal fun applicationSummary(
    device: PhoneDevice,
    planMonths: Int,
    plan: PhonePlan,
    afterPlan: PhonePlan,
    selectedGifts: List<String>,
    operator: OperatorOption,
    connectionType: ConnectionOption,
    selectedColor: PhoneColorOption?,
    customerName: String,
    customerPhone: String,
    customerComment: String,
    withInternetBonus: Boolean,
    discountSettings: ExtraDiscountSettings,
): String {
    // Recomputes the quote from the same inputs, so the payment lines carry quoteFor's figures.
    val quote = quoteFor(device, planMonths, plan, afterPlan, operator, connectionType, discountSettings)
    // listOfNotNull drops the colour, gifts, bonus and comment lines when they are absent or
    // empty, so the text has no empty lines.
    return listOfNotNull(
        "Заявка RU Mobile",
        "Телефон: ${brandLabel(device.maker)} ${displayNameWithMemory(device)}",
        selectedColor?.let { "Цвет: ${it.title}" },
        "Оператор: ${operator.title}, ${connectionType.title}",
        "Срок: $planMonths мес., ${discountModeLabel(discountSettings.discountMode)}",
        "Тариф: ${plan.title}, после 6 мес.: ${afterPlan.title}",
        "Телефон в месяц: ${adminWon(quote.deviceMonthly)}",
        "Платёж: первые 6 мес. ${adminWon(quote.firstSixMonthly)}, далее ${adminWon(quote.afterSixMonthly)}",
        selectedGifts.takeIf { it.isNotEmpty() }?.let { "Подарки: ${it.joinToString(", ")}" },
        "Доп бонус при консультации".takeIf { withInternetBonus },
        "Имя: $customerName",
        "Телефон клиента: $customerPhone",
        customerComment.takeIf { it.isNotBlank() }?.let { "Комментарий: $it" },
    ).joinToString("\n")
}

/**
 * Missing keys read as zero or false, so a reply without reviews gives all-zero stats.
 */
internal fun JSONObject.toPhoneSocialStats(): PhoneSocialStats = PhoneSocialStats(
    averageRating = optDouble("average_rating", 0.0),
    ratingCount = optInt("rating_count"),
    recommendationCount = optInt("recommendation_count"),
    myRating = optInt("my_rating"),
    myRecommended = optBoolean("my_recommended"),
)

/**
 * Holds at most 16 pictures, counted by entry rather than by byte size. The least recently used is
 * dropped first.
 */
private val phoneImages = LruCache<String, Bitmap>(16)

/** The picture at [url], kept in memory once loaded; null when it can't be had. */
internal suspend fun loadBitmap(url: String): Bitmap? {
    // A cache hit returns at once on the caller's dispatcher, without any network call.
    phoneImages.get(url)?.let { return it }
    return withContext(Dispatchers.IO) {
        runCatching {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 12000
            }
            // A non-2xx status or a stream that BitmapFactory can't decode gives null. Null isn't
            // cached, so a later call tries the download again.
            if (connection.responseCode in 200..299) connection.inputStream.use(BitmapFactory::decodeStream) else null
        }.getOrNull()?.also { phoneImages.put(url, it) }
    }
}

/** Opens the SMS app to [phone] with the application's text. */
internal fun openApplicationSms(context: Context, summary: String, phone: String) {
    // Only digits and plus signs stay in the number, e.g. "+1 (23) 4-5" becomes "+12345". NEW_TASK
    // lets a context that is not an activity start the SMS app.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone.filter { it.isDigit() || it == '+' }))
        .putExtra("sms_body", summary)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // startActivity throws when no app handles smsto; runCatching swallows that, so the call then
    // does nothing.
    runCatching { context.startActivity(intent) }
}

/**
 * Prefers access_token and falls back to token; when both are missing the result is blank.
 */
internal fun ruAuthTokenFrom(json: JSONObject): String = json.optString("access_token").ifBlank { json.optString("token") }

/** The name and phone of the account in a cabinet reply (its "user", or the reply itself), the phone given when it has none. */
internal fun ruProfileFrom(json: JSONObject, fallbackPhone: String): Pair<String, String> {
    // The reply itself is read when it has no "user" object.
    val user = json.optJSONObject("user") ?: json
    // Blank name parts are dropped, so one part gives no stray space and none gives an empty name.
    val name = listOf(user.optString("first_name"), user.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
    return name to user.optString("phone").ifBlank { fallbackPhone }
}

/** A new delete-account check from the cabinet into the form's states. */
internal suspend fun loadDeleteCaptcha(
    authToken: String,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    deleteCaptchaToken: MutableState<String>,
    deleteCaptchaQuestion: MutableState<String>,
    deleteCaptchaAnswer: MutableState<String>,
) {
    // The flag is set before the request and cleared in finally, so it also resets when the
    // request fails.
    loading.value = true
    try {
        // The check is tied to the account through the auth token.
        val captcha = RuStoreAuthApi.deleteCaptcha(authToken)
        deleteCaptchaToken.value = captcha.optString("captcha_token")
        deleteCaptchaQuestion.value = captcha.optString("question")
        // The old answer is cleared because it belonged to the previous question.
        deleteCaptchaAnswer.value = ""
    } catch (e: Exception) {
        // A failure leaves the old token and question in place and shows the exception's message
        // or a stock text.
        message.value = e.message ?: "Не удалось загрузить проверку"
    } finally {
        loading.value = false
    }
}

/** A new registration check from the cabinet into the form's states. */
internal suspend fun myGksAuthPanelLoadCaptcha(
    captchaLoading: MutableState<Boolean>,
    captchaToken: MutableState<String>,
    captchaQuestion: MutableState<String>,
    captchaAnswer: MutableState<String>,
    message: MutableState<String?>,
) {
    // Same flow as loadDeleteCaptcha, with its own loading flag and states.
    captchaLoading.value = true
    try {
        // Unlike the delete check, this request takes no token.
        val captcha = RuStoreAuthApi.registrationCaptcha()
        captchaToken.value = captcha.optString("captcha_token")
        captchaQuestion.value = captcha.optString("question")
        // The answer is reset so it doesn't carry over to the new question.
        captchaAnswer.value = ""
    } catch (e: Exception) {
        // On failure the previous token and question stay, and only the message changes.
        message.value = e.message ?: "Не удалось загрузить проверку"
    } finally {
        // Cleared in finally so the form leaves its loading state whatever the outcome.
        captchaLoading.value = false
    }
}
