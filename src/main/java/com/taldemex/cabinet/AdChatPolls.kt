/*
 * Shows two panels of the ads area, a shared chat and a set of polls, each loading its list from
 * Spi4kaApi with the token when first composed and again whenever the token changes. Each panel
 * keeps its list in a remembered MutableState. It hands that same state, with the token, reload
 * and onMessage, both to its item builder and to its send or create action. AdChatMessageRow and
 * AdPollCard each draw one entry and pass a changed entry out through onUpdate. Their taps launch
 * deletes and votes on a scope bound to the composition. Load failures are not rethrown but go to
 * onMessage, with a Russian fallback text when the exception has no message.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The common chat of the ads: its messages (one's own deletable) and the field that sends one. */
@Composable
internal fun AdChatPanel(token: String, onMessage: (String) -> Unit, reload: () -> Unit) {
    // Coroutines launched here are cancelled when the panel leaves composition, so a send started
    // from it ends along with the panel.
    val scope = rememberCoroutineScope()
    // The list starts empty, so the placeholder shows until the first load lands, and it stays if
    // that load fails.
    val items = remember { mutableStateOf(emptyList<JSONObject>()) }
    val message = remember { mutableStateOf("") }
    // Keyed on token: a new token restarts the load, while ordinary recomposition does not fetch
    // again.
    LaunchedEffect(token) {
        try {
            items.value = objects(arr(Spi4kaApi.adChat(token), "items"))
        } catch (e: Exception) {
            // On failure items keeps its previous value, which is the empty list on the first
            // load.
            onMessage(e.message ?: "Не удалось загрузить чат")
        }
    }
    // Read once so the empty check, the item count, and the key and content-type lookups all use
    // one snapshot of the list in this composition.
    val rows = items.value
    // The builder is given rows and is later called with an index into it, so it must get the same
    // list the item count below comes from.
    val row = AdChatMessagesItem(rows, token, items, reload, onMessage)
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The placeholder is a separate item ahead of the zero messages, so an empty chat
            // still shows something.
            if (rows.isEmpty()) item(content = ComposableSingletons.noMessagesPlaceholder)
            // Lazy keys must be unique, and they come from each message's "id" through optInt,
            // which gives 0 when the id is missing, so every message needs a distinct id.
            items(
                rows.size,
                key = AdChatMessagesKey({ (it as JSONObject).optInt("id") }, rows),
                contentType = AdChatMessagesContentType(
                    AdChatMessagesDefaultContentType,
                    rows,
                ),
            ) { index -> row(this, index) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(message.value, { message.value = it }, Modifier.weight(1f), label = { Text("Сообщение") })
            // The action gets the draft text as it was at the tap, together with the message state
            // itself.
            Button(
                onClick = { scope.launch(block = AdChatSendAction(token, message.value, reload, onMessage, items, message)) },
                enabled = message.value.isNotBlank(),
            ) { Text("Отправить") }
        }
    }
}

/** One chat message: its author and text; one's own can be deleted. */
@Composable
internal fun AdChatMessageRow(row: JSONObject, token: String, onUpdate: (JSONObject) -> Unit, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // optBoolean gives false when "is_mine" is missing, so such a message shows as someone else's:
    // start-aligned and without delete.
    val mine = row.optBoolean("is_mine")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // Width is capped at 280 dp so long messages wrap inside the bubble instead of spanning
        // the row.
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(16.dp))
                .background(if (mine) Gold.copy(alpha = 0.18f) else Color.White.copy(alpha = 0.06f)).padding(9.dp),
        ) {
            // optString yields an empty name when "display_name" is missing.
            Text(obj(row, "author").optString("display_name"), color = Gold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Text(row.optString("body"), color = TextMain, fontSize = 12.sp, lineHeight = 16.sp)
            if (mine) {
                Text(
                    "удалить",
                    Modifier.clickable { scope.launch(block = AdChatMessageDeleteAction(onUpdate, token, row, onMessage)) },
                    color = TextMuted,
                    fontSize = 9.sp,
                )
            }
        }
    }
}

/** The polls: the form that creates one (a question, one option a line) and the polls to vote in. */
@Composable
internal fun AdPollsPanel(token: String, onMessage: (String) -> Unit, reload: () -> Unit) {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf(emptyList<JSONObject>()) }
    // The question and the raw options text are separate states; the options are split from the
    // text at every recomposition.
    val question = remember { mutableStateOf("") }
    val optionsText = remember { mutableStateOf("") }
    LaunchedEffect(token) {
        try {
            // Loaded the same way as the chat, and again only when the token changes.
            items.value = objects(arr(Spi4kaApi.adPolls(token), "items"))
        } catch (e: Exception) {
            onMessage(e.message ?: "Не удалось загрузить опросы")
        }
    }
    val polls = items.value
    // The text is split into lines, trimmed, and empty lines dropped: "Red\n\n  Blue " gives
    // ["Red", "Blue"], two options.
    val options = optionsText.value.lines().map { it.trim() }.filter { it.isNotEmpty() }
    // The poll builder is given the same snapshot the item count below uses.
    val row = AdPollsItem(polls, token, items, reload, onMessage)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(question.value, { question.value = it }, Modifier.fillMaxWidth(), label = { Text("Вопрос") }, singleLine = true)
                OutlinedTextField(optionsText.value, { optionsText.value = it }, Modifier.fillMaxWidth(), label = { Text("Варианты, по одному в строке") }, minLines = 3)
                // options is the list computed in the latest recomposition, which follows every
                // keystroke because optionsText is state.
                Button(
                    onClick = { scope.launch(block = AdPollCreateAction(token, options, onMessage, reload, question, items, optionsText)) },
                    enabled = question.value.isNotBlank() && options.size >= 2,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Создать опрос") }
            }
        }
        // The creation form is always the first item, and the placeholder follows it only when
        // there are no polls.
        if (polls.isEmpty()) item(content = ComposableSingletons.noPollsPlaceholder)
        items(
            polls.size,
            key = AdPollsKey({ (it as JSONObject).optInt("id") }, polls),
            contentType = AdPollsContentType(
                AdPollsDefaultContentType,
                polls,
            ),
        ) { index -> row(this, index) }
    }
}

/** One poll: a tap on an option votes for it; the poll's author can delete it. */
@Composable
internal fun AdPollCard(poll: JSONObject, token: String, onUpdate: (JSONObject) -> Unit, onMessage: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(poll.optString("question"), color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        objects(arr(poll, "options")).forEach { option ->
            val chosen = poll.optInt("my_option_id") == option.optInt("id")
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(if (chosen) Gold.copy(alpha = 0.16f) else CardSoft)
                    .clickable { scope.launch(block = AdPollVoteAction(onUpdate, token, poll, option, onMessage)) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Text(option.optString("text"), Modifier.weight(1f), color = if (chosen) Gold else TextMain, fontSize = 13.sp)
                Text("${option.optInt("votes")}", color = TextMuted, fontSize = 12.sp)
            }
        }
        // Only a poll whose "is_mine" is true shows the delete button.
        if (poll.optBoolean("is_mine")) {
            TextButton(onClick = { scope.launch(block = AdPollDeleteAction(onUpdate, token, poll, onMessage)) }) { Text("Удалить опрос", color = Red) }
        }
    }
}
