/*
 * Builds the services tab as one lazily scrolled column from the me payload and the list of
 * service type descriptions. The request text and the cinema code live in remembered state. Each
 * button launches an action object on the screen's coroutine scope and hands it the token, the
 * onMessage and reload callbacks, and the field's MutableState itself rather than its text.
 * Service type codes become titles through a lookup in serviceTypes. The managed services are
 * drawn by a separate card with its own bounded list.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The services tab: an expert-care request and the client's requests (each deletable), a cinema
 * code, and the services the client has (ManagedServicesCard), all from the me payload.
 */
@Composable
internal fun ServicesScreen(token: String, payload: JSONObject?, serviceTypes: List<JSONObject>, onMessage: (String) -> Unit, reload: () -> Unit) {
    // Coroutines launched here from button clicks belong to this composition and are cancelled
    // when the screen leaves it.
    val scope = rememberCoroutineScope()
    // remember keeps the typed text across recompositions only; it starts empty again once the
    // screen leaves composition.
    val requestText = remember { mutableStateOf("") }
    val cinemaCode = remember { mutableStateOf("") }
    // Re-read on every recomposition; a null payload gives an empty list, so no request rows are
    // drawn.
    val requests = payload?.let { objects(arr(it, "service_requests")) }.orEmpty()
    // Takes the first type whose code matches, and falls back to the code itself when no type
    // matches or the title is blank; e.g. a type {code: "expert_care", title: ""} shows
    // "expert_care".
    fun typeTitle(code: String) = serviceTypes.firstOrNull { it.optString("code") == code }?.optString("title")?.ifBlank { null } ?: code
    // Items in order: the request form, one row per request, the cinema code card, then the
    // managed services card.
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // clip comes before background so the fill takes the rounded corners, and padding
            // comes after so the fill reaches the card edge.
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(typeTitle("expert_care"), color = TextMain, fontSize = 17.sp, fontWeight = FontWeight.Black)
                OutlinedTextField(requestText.value, { requestText.value = it }, Modifier.fillMaxWidth(), label = { Text("Что нужно сделать") }, minLines = 2)
                // Enabled only when the text has a non-space character, so whitespace alone can't
                // be sent; the action gets requestText as state and reads its value when it runs.
                Button(
                    onClick = { scope.launch(block = ServicesScreenSendRequestAction(onMessage, reload, token, requestText)) },
                    enabled = requestText.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отправить заявку") }
            }
        }
        // Each row is keyed by its request id read with optInt, so a row without an id gets 0;
        // keys let rows keep their item state when the list changes.
        items(
            requests.size,
            key = ServicesScreenRequestsKey({ row: JSONObject -> row.optInt("id") }, requests),
            contentType = ServicesScreenRequestsContentType(
                ServicesScreenRequestsDefaultContentType,
                requests,
            ),
        ) { index ->
            val row = requests[index]
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CardSoft).padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(typeTitle(row.optString("service_type")), color = TextMuted, fontSize = 11.sp)
                    Text(row.optString("message"), color = TextMain, fontSize = 13.sp)
                    Text(row.optString("status"), color = TextSoft, fontSize = 11.sp)
                }
                // The click object is rebuilt only when the row, scope, callbacks or token change;
                // otherwise the same one is reused across recompositions.
                TextButton(onClick = remember(row, scope, onMessage, reload, token) {
                    ServicesScreenDeleteRequestClick(row, scope, onMessage, reload, token)
                }) { Text("Удалить", color = Red) }
            }
        }
        item {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Код кинотеатра", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                OutlinedTextField(cinemaCode.value, { cinemaCode.value = it }, Modifier.fillMaxWidth(), label = { Text("Код") }, singleLine = true)
                Button(
                    onClick = { scope.launch(block = ServicesScreenSendCinemaCodeAction(onMessage, reload, token, cinemaCode)) },
                    enabled = cinemaCode.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отправить код") }
            }
        }
        // A null payload gives an empty list, and the card then shows its empty-state text.
        item { ManagedServicesCard(payload?.let { objects(arr(it, "managed_services")) }.orEmpty()) }
    }
}

/** The services the client has, with their status and paid-until date. */
@Composable
internal fun ManagedServicesCard(services: List<JSONObject>) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Мои услуги", color = TextMain, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The nested list below is still composed when the list is empty; it simply has no items.
        if (services.isEmpty()) Text("Услуг пока нет.", color = TextSoft, fontSize = 12.sp)
        // A lazy list inside an item of the outer LazyColumn must have a bounded height, hence the
        // 360 dp cap; longer lists scroll inside the card.
        LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by each service's id, read with optInt after a cast to JSONObject.
            items(
                services.size,
                key = ManagedServicesCardServicesKey({ item -> (item as JSONObject).optInt("id") }, services),
                contentType = ManagedServicesCardServicesContentType(
                    ManagedServicesCardServicesDefaultContentType,
                    services,
                ),
            ) { index ->
                val service = services[index]
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardSoft).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(service.optString("name"), Modifier.weight(1f), color = TextMain, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Column(horizontalAlignment = Alignment.End) {
                        Text(service.optString("status"), color = Gold, fontSize = 11.sp)
                        // The paid-until line appears only when the field is non-blank, prefixed
                        // with "до".
                        service.optString("paid_until").takeIf { it.isNotBlank() }?.let { Text("до $it", color = TextSoft, fontSize = 11.sp) }
                    }
                }
            }
        }
    }
}
