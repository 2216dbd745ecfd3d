/*
 * Builds the Home tab. Section chips switch between the publication feed, the ads chat, polls and
 * a friends card. The feed section holds the composer, a search field, category chips and the post
 * cards. AdScreen owns the category list and posts as MutableStates: refreshAdFeed fills them from
 * Spi4kaApi.adFeed on a coroutine, and applyFeedResponse also takes the reply of a save so the
 * list changes at once. AdComposer seeds its fields from the post being edited through
 * rememberPostField. AdPostCard shows one post with author-only or visitor-only actions and opens
 * AdCommentsDialog on demand.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The category chip that shows the whole feed; it sends no category filter. */
private const val AllCategories = "Все"

/**
 * Each pair is a section key and its chip label; adSection holds the key, and the when below
 * matches on it.
 */
private val adSections = listOf("feed" to "Лента", "chat" to "Чат", "polls" to "Опросы", "friends" to "Друзья")

/** Button padding that keeps two buttons on one row of a narrow card. */
internal val compactPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)

/**
 * Each pair is the stored font value and its chip label; FontChoice compares against the stored
 * value.
 */
private val fontOptions = listOf("system" to "Системный", "serif" to "С засечками", "monospace" to "Моноширинный")

/**
 * The Home tab: section chips (feed, chat, polls, friends). The feed has the composer, a search,
 * category chips and the publications; it reloads when the category or search changes, and when
 * the header is pulled down far enough.
 */
@Composable
internal fun AdScreen(token: String, payload: JSONObject?, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    // With no payload or no "client", an empty object stands in, so "is_vip" reads false and the
    // client id reads 0.
    val client = payload?.let { obj(it, "client") } ?: JSONObject()
    // Starts on "feed"; any value not matched by the when below also lands in the feed branch.
    val adSection = remember { mutableStateOf("feed") }
    val showComposer = remember { mutableStateOf(false) }
    // null makes the composer create a new post, and a post object makes it edit that post.
    val editingPost = remember { mutableStateOf<JSONObject?>(null) }
    val selectedCategory = remember { mutableStateOf(AllCategories) }
    val search = remember { mutableStateOf("") }
    val categories = remember { mutableStateOf(emptyList<String>()) }
    val feed = remember { mutableStateOf(emptyList<JSONObject>()) }
    val refreshing = remember { mutableStateOf(false) }
    val pullDistance = remember { mutableStateOf(0f) }
    // Calls the outer reload first, then fetches the feed again with the current category and
    // search; it is handed to the composer's save and to each card.
    val reloadFeed: () -> Unit = { reload(); refreshAdFeed(scope, token, onMessage, refreshing, selectedCategory, search, categories, feed) }
    // Runs on the first composition and whenever the token, category or search changes, so every
    // keystroke in search starts a load. refreshAdFeed launches on scope, not in this effect, so a
    // restart does not cancel an earlier load, and whichever reply finishes last sets the feed.
    LaunchedEffect(token, selectedCategory.value, search.value) {
        refreshAdFeed(scope, token, onMessage, refreshing, selectedCategory, search, categories, feed)
    }
    // Rebuilt only when the scope, token or onMessage changes; the states it gets are the same
    // remembered objects across recompositions.
    val pull = remember(scope, token, onMessage) {
        AdFeedPullRefresh(pullDistance, scope, token, onMessage, refreshing, selectedCategory, search, categories, feed)
    }
    // pull is both the key and the gesture handler, so the handler restarts only when pull is
    // rebuilt. pointerInput comes before padding, so the gesture area includes the padded edge.
    Column(Modifier.fillMaxSize().pointerInput(pull, pull).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Объявления", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Black)
        // The hint shows while a load runs, or while the pull distance is above zero.
        if (refreshing.value || pullDistance.value > 0f) {
            Text(if (refreshing.value) "Обновление…" else "Потяните, чтобы обновить", color = TextSoft, fontSize = 11.sp)
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                adSections.size,
                key = AdSectionsKey({ section: Pair<String, String> -> section.first }, adSections),
                contentType = AdSectionsContentType(
                    AdSectionsDefaultContentType,
                    adSections,
                ),
                itemContent = composableLambdaInstance(
                    1265, true,
                    AdSectionsItem(adSections, adSection, showComposer, editingPost),
                ).asContent(),
            )
        }
        Box(Modifier.weight(1f)) {
            // "chat", "polls" and "friends" have their own panels, and everything else shows the
            // feed.
            when (adSection.value) {
                "chat" -> AdChatPanel(token, onMessage, reload)
                "polls" -> AdPollsPanel(token, onMessage, reload)
                "friends" -> LazyColumn(Modifier.fillMaxSize()) { item { FriendsMessagesCard(token, onMessage, reload) } }
                else -> {
                    // "Все" is always the first chip, ahead of the categories from the server.
                    val chips = listOf(AllCategories) + categories.value
                    val posts = feed.value
                    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            // Clears editingPost on every press, so opening gives a fresh form
                            // rather than the last edited post; pressing while open closes it.
                            Button(onClick = { editingPost.value = null; showComposer.value = !showComposer.value }, modifier = Modifier.fillMaxWidth()) {
                                Text(if (showComposer.value) "Закрыть редактор" else "Новая публикация")
                            }
                        }
                        if (showComposer.value) {
                            item {
                                AdComposer(token, editingPost.value, client.optBoolean("is_vip"), onMessage) { saved ->
                                    applyFeedResponse(categories, feed, saved)
                                    showComposer.value = false
                                    editingPost.value = null
                                    reloadFeed()
                                }
                            }
                        }
                        item {
                            OutlinedTextField(search.value, { search.value = it }, Modifier.fillMaxWidth(), label = { Text("Поиск") }, singleLine = true)
                        }
                        item {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                items(
                                    chips.size,
                                    key = AdCategoriesKey({ it as String }, chips),
                                    contentType = AdCategoriesContentType(
                                        AdCategoriesDefaultContentType,
                                        chips,
                                    ),
                                    itemContent = composableLambdaInstance(
                                        1280, true,
                                        AdCategoriesItem(chips, selectedCategory),
                                    ).asContent(),
                                )
                            }
                        }
                        // The placeholder is added only when the current snapshot has no posts.
                        if (posts.isEmpty()) item(content = ComposableSingletons.noPostsPlaceholder)
                        items(
                            posts.size,
                            key = AdFeedKey({ (it as JSONObject).optInt("id") }, posts),
                            contentType = AdFeedContentType(
                                AdFeedDefaultContentType,
                                posts,
                            ),
                            itemContent = composableLambdaInstance(
                                1289, true,
                                AdFeedItem(
                                    posts, token, client.optInt("id"), categories, feed, onMessage, reloadFeed, editingPost, showComposer,
                                ),
                            ).asContent(),
                        )
                    }
                }
            }
        }
    }
}

internal fun adSectionValue(state: MutableState<String>): String = state.value

internal fun selectedCategoryValue(state: MutableState<String>): String = state.value

/** A category or section chip, in the lowered form the item closures call. */
internal fun AdCategoryChip(label: String, selected: Boolean, onClick: () -> Unit, composer: Composer, changed: Int) =
    lowered(composer, changed) { Chip(label, selected, onClick) }

/** Loads the feed for the chosen category and search into the states; the chip "Все" sends no category. */
internal fun refreshAdFeed(
    scope: CoroutineScope,
    token: String,
    onMessage: (String) -> Unit,
    refreshing: MutableState<Boolean>,
    selectedCategory: MutableState<String>,
    search: MutableState<String>,
    categories: MutableState<List<String>>,
    feed: MutableState<List<JSONObject>>,
) {
    // Returns at once; the load runs on scope, and callers do not wait for it.
    scope.launch {
        // The finally block resets refreshing after success, failure or cancellation alike, so the
        // indicator cannot stay stuck on.
        refreshing.value = true
        try {
            // The "Все" chip becomes a null category and any other chip is sent by name. The
            // search is trimmed, so "  bike " is sent as "bike".
            val category = selectedCategory.value.takeUnless { it == AllCategories }
            applyFeedResponse(categories, feed, Spi4kaApi.adFeed(token, category, search.value.trim()))
        } catch (e: Exception) {
            // A failed load leaves both categories and feed as they were.
            onMessage(e.message ?: "Не удалось загрузить ленту")
        } finally {
            refreshing.value = false
        }
    }
}

/** Takes the categories and the publications from a feed reply; a list whose key the reply lacks stays. */
internal fun applyFeedResponse(categories: MutableState<List<String>>, feed: MutableState<List<JSONObject>>, payload: JSONObject) {
    // A reply without "categories" keeps the current chips. Each entry is read with optString, so
    // ["Cars", "Jobs"] becomes two chips.
    if (payload.has("categories")) categories.value = arr(payload, "categories").let { list -> List(list.length()) { list.optString(it) } }
    // Likewise, a reply without "items" keeps the current posts, which lets a save reply that
    // carries only categories update just the chips.
    if (payload.has("items")) feed.value = objects(arr(payload, "items"))
}

/**
 * Remembered per post id, so moving to another post, or from none to one, reseeds the field, while
 * the same id keeps the typed text. A missing or JSON-null key gives the default; otherwise the
 * value is read as text, so a price of 15000 becomes "15000".
 */
@Composable
private fun rememberPostField(post: JSONObject?, key: String, default: String): MutableState<String> =
    remember(post?.optInt("id")) { mutableStateOf(post?.takeUnless { it.isNull(key) }?.optString(key) ?: default) }

/** The form that creates a publication, or edits [post]; fonts other than "system" need VIP. */
@Composable
internal fun AdComposer(token: String, post: JSONObject?, canUseVipStyle: Boolean, onMessage: (String) -> Unit, onSaved: (JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    // Every field is seeded from the edited post or from its default, and the defaults apply when
    // creating.
    val title = rememberPostField(post, "title", "")
    val category = rememberPostField(post, "category", "")
    val price = rememberPostField(post, "price_krw", "")
    val description = rememberPostField(post, "description", "")
    val phone = rememberPostField(post, "contact_phone", "")
    val addressText = rememberPostField(post, "address_text", "")
    val mapQuery = rememberPostField(post, "map_query", "")
    val titleEffect = rememberPostField(post, "title_effect", "none")
    val categoryEffect = rememberPostField(post, "category_effect", "none")
    val titleFont = rememberPostField(post, "title_font", "system")
    val descriptionFont = rememberPostField(post, "description_font", "system")
    val inlineFont = rememberPostField(post, "inline_font", "system")
    val titleColor = rememberPostField(post, "title_color", "#F4EFE3")
    val categoryColor = rememberPostField(post, "category_color", "#D6AE45")
    val descriptionColor = rememberPostField(post, "description_color", "#B8B1A2")
    val containerColor = rememberPostField(post, "container_color", "#18181D")
    // Reads the post's "container_alpha" as a number, falling back to 100 when the key is missing
    // or there is no post.
    val containerAlpha = remember(post?.optInt("id")) { mutableStateOf(post?.optDouble("container_alpha", 100.0)?.toFloat() ?: 100f) }
    val containerEffect = rememberPostField(post, "container_effect", "none")
    val inlineTarget = rememberPostField(post, "inline_target", "")
    val inlineEffect = rememberPostField(post, "inline_effect", "none")
    val inlineColor = rememberPostField(post, "inline_color", "#D6AE45")
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (post != null) "Редактирование" else "Новая публикация", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Заголовок") }, singleLine = true)
        OutlinedTextField(category.value, { category.value = it }, Modifier.fillMaxWidth(), label = { Text("Категория") }, singleLine = true)
        OutlinedTextField(price.value, { price.value = it }, Modifier.fillMaxWidth(), label = { Text("Цена, ₩") }, singleLine = true)
        OutlinedTextField(description.value, { description.value = it }, Modifier.fillMaxWidth(), label = { Text("Описание") }, minLines = 2)
        OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") }, singleLine = true)
        OutlinedTextField(addressText.value, { addressText.value = it }, Modifier.fillMaxWidth(), label = { Text("Адрес") }, singleLine = true)
        OutlinedTextField(mapQuery.value, { mapQuery.value = it }, Modifier.fillMaxWidth(), label = { Text("Запрос для карты") }, singleLine = true)
        // Only the title and description fonts can be chosen here. The effects, colours, inline
        // font and container fields are not editable in this form and go to the save with their
        // seeded values.
        FontChoice("Шрифт заголовка", titleFont)
        FontChoice("Шрифт описания", descriptionFont)
        Button(
            onClick = {
                scope.launch(
                    block = AdComposerSave(
                        post != null, token, post, canUseVipStyle, onMessage, onSaved, title, category, price, description, phone, addressText,
                        mapQuery, titleEffect, categoryEffect, titleFont, descriptionFont, inlineFont, titleColor, categoryColor, descriptionColor,
                        containerColor, containerAlpha, containerEffect, inlineTarget, inlineEffect, inlineColor,
                    ),
                )
            },
            enabled = title.value.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (post != null) "Сохранить" else "Опубликовать") }
    }
}

@Composable
private fun FontChoice(label: String, font: MutableState<String>) {
    Text(label, color = TextMuted, fontSize = 12.sp)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A chip is selected when the stored value equals its option value, so a stored font
        // outside fontOptions selects no chip.
        fontOptions.forEach { (value, name) -> Chip(name, font.value == value) { font.value = value } }
    }
}

/**
 * One publication. The author's own card toggles TOP, edits and deletes; another author's card
 * takes a star rating (once), a like or dislike of the author, a recommendation, a trust
 * percentage (once) and a friend request. Both open the comments.
 */
internal fun AdPostCard(
    post: JSONObject,
    token: String,
    currentClientId: Int,
    onEdit: (JSONObject) -> Unit,
    onFeedUpdate: (JSONObject) -> Unit,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    composer: Composer,
    changed: Int,
) = lowered(composer, changed) {
    // The card's launches live on a scope that ends when the card leaves composition.
    val scope = rememberCoroutineScope()
    // A missing "id" reads as 0, and that 0 goes into every post action below.
    val id = post.optInt("id")
    val author = obj(post, "author")
    val pinned = post.optBoolean("is_pinned")
    // 0 when the viewer has not rated; it is passed to the star row below.
    val myRating = post.optInt("my_rating")
    // Keyed on what the server says, so a feed refresh that changes nothing keeps the slider where it was.
    val trustValue = remember(id, author.optString("my_trust")) { mutableStateOf(author.optDouble("my_trust", 50.0).toFloat()) }
    // Trust counts as confirmed once the author has a stored trust or the post carries a reaction,
    // which hides the slider. Both values are keys, so a server change re-evaluates it.
    val trustConfirmed = remember(id, author.optString("my_trust"), post.optString("my_reaction")) {
        mutableStateOf(!author.isNull("my_trust") || post.optString("my_reaction").isNotBlank())
    }
    // Not keyed on the id, so the open flag belongs to this card slot and survives recomposition.
    var showComments by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (pinned) Text("TOP", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text(post.optString("category"), color = TextMuted, fontSize = 11.sp)
            // The price shows only when it is positive; a missing price reads as 0 and is hidden.
            if (post.optInt("price_krw") > 0) Text("${post.optInt("price_krw")} ₩", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        Text(post.optString("title"), color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Black)
        if (post.optString("description").isNotBlank()) Text(post.optString("description"), color = TextMuted, fontSize = 13.sp)
        // A JSON null reads back from optString as the text "null", hence the extra check besides
        // blank.
        listOf("contact_phone", "address_text").map { post.optString(it) }.filter { it.isNotBlank() && it != "null" }.forEach {
            Text(it, color = TextSoft, fontSize = 12.sp)
        }
        // The suffix appears only when "trust_percent" is not null; for example, 72 gives " ·
        // доверие 72%".
        val trust = if (author.isNull("trust_percent")) "" else " · доверие ${author.optInt("trust_percent")}%"
        Text("${author.optString("display_name")}$trust", color = TextSoft, fontSize = 11.sp)
        // rating_average is read with optString, so it shows exactly as the server formats it.
        Text(
            "Оценка ${post.optString("rating_average")} (${post.optInt("rating_count")}) · рекомендуют ${post.optInt("recommend_count")}, " +
                "нет ${post.optInt("not_recommend_count")}",
            color = TextSoft, fontSize = 11.sp,
        )
        // The owner's actions show when the post's author id equals the current client's id.
        if (author.optInt("id") == currentClientId) {
            TextButton(onClick = { scope.launch(block = AdPostPinToggleAction(post, onFeedUpdate, token, id, onMessage, reload)) }) {
                Text(if (pinned) "Снять с TOP" else "В TOP", color = Gold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { onEdit(post) }, contentPadding = compactPadding) { ComposableSingletons.postEditButtonLabel() }
                Button(onClick = { scope.launch(block = AdPostDeleteAction(onFeedUpdate, token, id, onMessage, reload)) }, contentPadding = compactPadding) {
                    ComposableSingletons.postDeleteButtonLabel()
                }
            }
        } else {
            // The rating scale is 1 to 10; each star value is also its key.
            val stars = (1..10).toList()
            val star = AdPostStarsItem(stars, myRating, scope, onFeedUpdate, token, id, onMessage, reload)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(
                    stars.size,
                    key = AdPostStarsKey({ it }, stars),
                    contentType = AdPostStarsContentType(
                        AdPostStarsDefaultContentType,
                        stars,
                    ),
                ) { index -> star(this, index) }
            }
            Row {
                // The like and dislike actions also receive the trust states along with the usual
                // callbacks.
                TextButton(onClick = { scope.launch(block = AdPostLikeAction(onFeedUpdate, token, id, onMessage, reload, trustConfirmed, trustValue)) }) { Text("Доверяю") }
                TextButton(onClick = { scope.launch(block = AdPostDislikeAction(onFeedUpdate, token, id, onMessage, reload, trustConfirmed, trustValue)) }) { Text("Не доверяю") }
            }
            Row {
                TextButton(onClick = { scope.launch(block = AdPostRecommendAction(onFeedUpdate, token, id, onMessage, reload)) }) { Text("Рекомендую") }
                TextButton(onClick = { scope.launch(block = AdPostNotRecommendAction(onFeedUpdate, token, id, onMessage, reload)) }) { Text("Не рекомендую") }
            }
            // toInt truncates, so 72.9 shows as 72%.
            Text("Доверие автору: ${trustValue.value.toInt()}%", color = TextMuted, fontSize = 12.sp)
            // The slider and its confirm button show only until trust is confirmed.
            if (!trustConfirmed.value) {
                Slider(trustValue.value, { trustValue.value = it }, valueRange = 0f..100f)
                TextButton(onClick = {
                    scope.launch(block = AdPostTrustSave(onFeedUpdate, token, author.optInt("id"), onMessage, reload, trustValue, trustConfirmed))
                }) { Text("Подтвердить доверие") }
            }
            // The block sends the request and returns a fixed text to apiRun.
            TextButton(onClick = { scope.launch { apiRun(onMessage, reload) { Spi4kaApi.addAdFriend(token, author.optInt("id")); "Заявка отправлена" } } }) {
                Text("В друзья")
            }
        }
        TextButton(onClick = { showComments = true }) { Text("Комментарии (${post.optInt("comments_count")})") }
    }
    // The dialog is drawn outside the card's Column and gets this same post, so its comments are
    // the ones this post object carries.
    if (showComments) AdCommentsDialog(post, token, onFeedUpdate, onMessage, reload) { showComments = false }
}
