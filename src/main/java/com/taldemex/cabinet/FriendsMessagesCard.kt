/*
 * Builds the friends-and-messages card and its direct-message dialog. The card loads the friends
 * response and the thread list for each token and keeps them in remembered state. Its row buttons
 * launch accept, decline and remove actions on the card's coroutine scope, and each action
 * receives refresh, which reloads this card and then calls the caller's reload. Picking a friend
 * or a thread stores that client in target, which keeps DirectMessageDialog open until it is
 * dismissed. The dialog loads the client's messages by id and sends new ones through
 * DirectMessageSendAction.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Friend requests to accept or delete, the friends (write, remove) and the direct-message threads;
 * a friend or a thread opens the DirectMessageDialog. Every action reloads the lists.
 */
@Composable
internal fun FriendsMessagesCard(token: String, onMessage: (String) -> Unit, reload: () -> Unit) {
    // Coroutines launched here belong to this composable and are cancelled when it leaves
    // composition.
    val scope = rememberCoroutineScope()
    // The whole friends response is kept; its requests and friends arrays are read again on every
    // composition.
    val friends = remember { mutableStateOf(JSONObject()) }
    val threads = remember { mutableStateOf(emptyList<JSONObject>()) }
    // A non-null value means the dialog is open for that client object.
    val target = remember { mutableStateOf<JSONObject?>(null) }
    // Shared by the first load and every refresh. If adFriends throws, neither list changes. If
    // directThreads throws, the new friends data is kept and threads stays as it was. Either error
    // is reported through onMessage, with a fallback text when the exception has no message.
    val load: suspend () -> Unit = {
        try {
            friends.value = Spi4kaApi.adFriends(token)
            threads.value = objects(arr(Spi4kaApi.directThreads(token), "items"))
        } catch (e: Exception) {
            onMessage(e.message ?: "Не удалось загрузить друзей")
        }
    }
    // Loads on first composition and again whenever token changes, cancelling a load that is still
    // running for the old token.
    LaunchedEffect(token) { load() }
    // refresh starts a new load without waiting for it and calls reload straight away, so the two
    // run side by side.
    val refresh: () -> Unit = { scope.launch { load() }; reload() }
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Заявки в друзья", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        objects(arr(friends.value, "requests")).forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(obj(row, "client").optString("display_name"), Modifier.weight(1f), color = TextMain, fontSize = 13.sp)
                // Each action object is itself the coroutine body passed as launch's block. It
                // captures this row's JSON and gets refresh rather than reload, so the card's own
                // lists are reloaded too.
                TextButton(onClick = { scope.launch(block = FriendsAcceptRequestAction(onMessage, refresh, token, row)) }) { Text("Принять") }
                TextButton(onClick = { scope.launch(block = FriendsDeleteRequestAction(onMessage, refresh, token, row)) }) { Text("Отклонить", color = Red) }
            }
        }
        Text("Друзья", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        objects(arr(friends.value, "friends")).forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(obj(row, "client").optString("display_name"), Modifier.weight(1f), color = TextMain, fontSize = 13.sp)
                // Both this button and a thread card pass a row's client field as target, so the
                // dialog gets the same kind of object from either path.
                TextButton(onClick = { target.value = obj(row, "client") }) { Text("Написать") }
                TextButton(onClick = { scope.launch(block = FriendsRemoveFriendAction(onMessage, refresh, token, row)) }) { Text("Удалить", color = Red) }
            }
        }
        Text("Сообщения", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        threads.value.forEach { thread ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardSoft).clickable { target.value = obj(thread, "client") }.padding(10.dp)) {
                Text(obj(thread, "client").optString("display_name"), color = Gold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(obj(thread, "last_message").optString("body"), color = TextMuted, fontSize = 12.sp, maxLines = 1)
            }
        }
    }
    // The dialog is drawn outside the card's Column, and dismissing it clears target. It receives
    // refresh, so anything in it that calls reload also reloads this card's lists.
    target.value?.let { DirectMessageDialog(it, token, onMessage, refresh) { target.value = null } }
}

/** The direct messages with [target] (a client): the thread, one's own deletable, and the field that sends one. */
@Composable
internal fun DirectMessageDialog(target: JSONObject, token: String, onMessage: (String) -> Unit, reload: () -> Unit, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    val body = remember { mutableStateOf("") }
    // Keyed by the client's id, so messages load again only when the dialog is pointed at another
    // client; a missing id reads as 0.
    LaunchedEffect(target.optInt("id")) {
        try {
            // On failure the previous list stays and the error text, or a fallback when the
            // exception has none, goes to onMessage.
            messages.value = objects(arr(Spi4kaApi.directMessages(token, target.optInt("id")), "items"))
        } catch (e: Exception) {
            onMessage(e.message ?: "Не удалось загрузить сообщения")
        }
    }
    // One snapshot of the list per composition; the key, content-type and row lambdas all index
    // into this same list, so their positions agree.
    val rows = messages.value
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(target.optString("display_name"), color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Black)
            // The list is capped at 360 dp, so a long thread scrolls inside the dialog while the
            // input field stays below it.
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by message id, so a row keeps its state when messages around it
                // come or go. The lazy list rejects duplicate keys, so ids must be unique.
                items(
                    rows.size,
                    key = DirectMessagesKey({ (it as JSONObject).optInt("id") }, rows),
                    contentType = DirectMessagesContentType(
                        DirectMessagesDefaultContentType,
                        rows,
                    ),
                    itemContent = DirectMessagesItem(
                        rows, scope, onMessage, reload, token, messages,
                    ),
                )
            }
            OutlinedTextField(body.value, { body.value = it }, Modifier.fillMaxWidth(), label = { Text("Сообщение") })
            // body.value is read when the click happens, so the text sent is whatever the field
            // holds then; the button stays disabled while the field is empty or only whitespace.
            Button(
                onClick = { scope.launch(block = DirectMessageSendAction(token, target, body.value, reload, onMessage, messages, body)) },
                enabled = body.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отправить") }
        }
    }
}
