/*
 * Shows one publication's comment thread in a dialog. The top-level comments come from the post's
 * own "comments" array, and each comment draws its replies recursively beneath it, indented one
 * level deeper. The reply target (an id and a label) lives in the dialog and is handed to the item
 * builder and to the add action together with the draft. Edits, deletes, likes and dislikes launch
 * on the composition's scope and report through onFeedUpdate, reload and onMessage. The dialog
 * never fetches comments itself; it shows only what the given post holds.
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
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The comments of [post] with their replies, and the field that adds a comment or a reply. */
@Composable
internal fun AdCommentsDialog(
    post: JSONObject,
    token: String,
    onFeedUpdate: (JSONObject) -> Unit,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val comment = remember { mutableStateOf("") }
    // null means the next send is a plain comment, and an id makes it a reply to that comment.
    val replyToCommentId = remember { mutableStateOf<Int?>(null) }
    // The label only drives the banner text; cancelling clears it together with the id.
    val replyLabel = remember { mutableStateOf("") }
    // Rebuilt from post at every recomposition, so a new post object with updated comments
    // replaces the list, and nothing is cached here.
    val items = objects(arr(post, "comments"))
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Комментарии", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Black)
            val row = AdCommentsItem(
                items, token, replyToCommentId, replyLabel, onFeedUpdate, onMessage, reload,
            )
            // Capped at 360 dp so a long thread scrolls inside the dialog while the field and the
            // send button stay visible.
            LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (items.isEmpty()) item(content = ComposableSingletons.noCommentsPlaceholder)
                // Only top-level comments are lazy items keyed by id; replies are drawn inside
                // their parent's item.
                items(
                    items.size,
                    key = AdCommentsKey({ (it as JSONObject).optInt("id") }, items),
                    contentType = AdCommentsContentType(
                        AdCommentsDefaultContentType,
                        items,
                    ),
                ) { index -> row(this, index) }
            }
            // The reply banner appears only while a reply target is set.
            replyToCommentId.value?.let {
                Row {
                    Text("Ответ: ${replyLabel.value}", Modifier.weight(1f).padding(top = 12.dp), color = Gold, fontSize = 12.sp)
                    // Cancel clears both the id and the label, so the next send is a plain comment
                    // again.
                    TextButton(onClick = { replyToCommentId.value = null; replyLabel.value = "" }) { Text("Отмена") }
                }
            }
            OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text("Комментарий") })
            Button(
                onClick = {
                    scope.launch(
                        block = AdCommentAddAction(onFeedUpdate, token, post, onMessage, reload, comment, replyToCommentId, replyLabel),
                    )
                },
                enabled = comment.value.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Отправить") }
        }
    }
}

/** One comment at [depth] with its reactions, reply, and (for its author) edit and delete; its replies follow. */
@Composable
internal fun AdCommentItem(
    comment: JSONObject,
    token: String,
    depth: Int,
    onReply: (JSONObject) -> Unit,
    onFeedUpdate: (JSONObject) -> Unit,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on the comment id, so a slot reused for another comment does not carry edit mode over.
    val editing = remember(comment.optInt("id")) { mutableStateOf(false) }
    // Seeded with the body once per id, so a newer body for the same id does not refresh the field
    // while it is remembered.
    val editBody = remember(comment.optInt("id")) { mutableStateOf(comment.optString("body")) }
    Column(
        Modifier.fillMaxWidth().padding(start = (depth * 14).dp).clip(RoundedCornerShape(12.dp)).background(CardSoft).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(obj(comment, "author").optString("display_name"), color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        if (editing.value) {
            OutlinedTextField(editBody.value, { editBody.value = it }, Modifier.fillMaxWidth())
            Row {
                TextButton(onClick = {
                    scope.launch(block = AdCommentEditSave(onFeedUpdate, token, comment, onMessage, reload, editBody, editing))
                }) { Text("Сохранить") }
                TextButton(onClick = { editing.value = false }) { Text("Отмена") }
            }
        } else {
            Text(comment.optString("body"), color = TextMain, fontSize = 13.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Counts come from optInt, so a missing field shows as 0.
            Text("Нравится ${comment.optInt("likes")}", Modifier.clickable {
                scope.launch(block = AdCommentLikeAction(onFeedUpdate, token, comment, onMessage))
            }, color = TextMuted, fontSize = 11.sp)
            Text("Не нравится ${comment.optInt("dislikes")}", Modifier.clickable {
                scope.launch(block = AdCommentDislikeAction(onFeedUpdate, token, comment, onMessage))
            }, color = TextMuted, fontSize = 11.sp)
            // The whole comment goes to onReply, and the dialog-level handler decides what the
            // reply target becomes.
            Text("Ответить", Modifier.clickable { onReply(comment) }, color = Gold, fontSize = 11.sp)
        }
        // Edit and delete show only for one's own comment and are hidden while editing, leaving
        // Save and Cancel as the only actions then.
        if (comment.optBoolean("is_mine") && !editing.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Button(onClick = { editing.value = true }, contentPadding = compactPadding) { ComposableSingletons.commentEditButtonLabel() }
                Button(onClick = { scope.launch(block = AdCommentDeleteAction(onFeedUpdate, token, comment, onMessage, reload)) }, contentPadding = compactPadding) {
                    ComposableSingletons.commentDeleteButtonLabel()
                }
            }
        }
    }
    // Replies are drawn after the card as siblings, not inside it, each one level deeper. key(id)
    // keeps a reply's remembered edit state attached to that reply if the order changes.
    objects(arr(comment, "replies")).forEach { reply ->
        key(reply.optInt("id")) { AdCommentItem(reply, token, depth + 1, onReply, onFeedUpdate, onMessage, reload) }
    }
}
