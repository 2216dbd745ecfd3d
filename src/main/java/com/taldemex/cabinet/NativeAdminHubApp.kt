package com.taldemex.cabinet

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

private val HubBg = Color(0xFFF3F6F8)
private val HubCard = Color.White
private val HubText = Color(0xFF12202C)
private val HubMuted = Color(0xFF5F7080)
private val HubLine = Color(0xFFD5DEE6)
private val HubBlue = Color(0xFF1769E0)
private val HubRed = Color(0xFFC62839)

/**
 * The admin hub: a code login that signs in every admin module, the module menu, and the module
 * opened from it. Each module is one branch of the switch below.
 */
@Composable
fun NativeAdminHubApp() {
    val context = LocalContext.current
    val session = remember { HubSession(context.applicationContext) }
    val scope = rememberCoroutineScope()
    var token by remember { mutableStateOf(session.getToken().orEmpty()) }
    var module by remember { mutableStateOf<HubModule?>(null) }

    BackHandler(enabled = module != null) { module = null }

    Surface(modifier = Modifier.fillMaxSize(), color = HubBg) {
        if (token.isBlank()) {
            HubLogin(session) { nextToken, nextUser ->
                session.seedAll(nextToken, nextUser)
                token = nextToken
            }
            return@Surface
        }
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().background(HubCard).padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val current = module
                if (current != null) HubButton("Меню") { module = null }
                Column(modifier = Modifier.weight(1f)) {
                    Text(current?.title ?: "Example Admin", color = HubText, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(session.getUser()?.optString("login").orEmpty(), color = HubMuted, fontSize = 12.sp)
                }
                HubButton("Выйти", danger = true) {
                    session.clearAll()
                    module = null
                    token = ""
                }
            }
            Box(modifier = Modifier.weight(1f)) {
                when (module) {
                    null -> HubModuleMenu { next ->
                        scope.launch { session.recordModuleOpen(next) }
                        module = next
                    }
                    HubModule.Bgw -> NativeBgwModerationApp()
                    HubModule.Iptv -> NativeIptvAdminApp()
                    HubModule.Vpn -> NativeVpnAdminApp()
                    HubModule.RuMobile -> RuMobileAdminApp()
                    HubModule.Users -> NativeClientsUsersApp()
                    HubModule.Services -> NativeClientsServicesApp()
                    HubModule.Analytics -> HubAnalyticsPanel(session)
                }
            }
        }
    }
}

@Composable
private fun HubLogin(session: HubSession, onLogin: (String, JSONObject) -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("Создайте код входа в панели и введите его здесь.") }
    val code = remember { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically)
    ) {
        Text("Example Admin", color = HubText, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold)
        Text("Один вход для всех админ-модулей", color = HubMuted, fontSize = 14.sp)
        OutlinedTextField(
            value = code.value,
            onValueChange = { code.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Код доступа") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
        )
        HubButton("Войти", Modifier.fillMaxWidth(), enabled = !busy.value) {
            scope.launch(block = HubLoginAction(session, onLogin, busy, message, code))
        }
        val failed = message.value.startsWith("HTTP") || message.value.contains("Ошибка") || message.value.contains("не вернул")
        Text(message.value, color = if (failed) HubRed else HubMuted, fontSize = 13.sp)
        if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = HubBlue)
    }
}

@Composable
private fun HubModuleMenu(onOpen: (HubModule) -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        HubModule.entries.forEach { module ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(HubCard)
                    .border(1.dp, HubLine, RoundedCornerShape(12.dp))
                    .clickable { onOpen(module) }
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Box(
                    modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(HubBlue),
                    contentAlignment = Alignment.Center
                ) {
                    Text(module.short, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
                }
                Text(module.title, color = HubText, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The site's analytics summary for the picked period: the server's default range, 7 days, or all time. */
@Composable
private fun HubAnalyticsPanel(session: HubSession) {
    var period by remember { mutableStateOf("") }
    var summary by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf("") }
    LaunchedEffect(period) {
        message = "Загрузка..."
        try {
            summary = session.analyticsSummary(period)
            message = ""
        } catch (error: Exception) {
            summary = null
            message = error.message ?: "Ошибка статистики"
        }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf("" to "По умолчанию", "7" to "7 дней", "all" to "Всё время").forEach { (value, label) ->
                Text(
                    text = label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(if (period == value) HubBlue else HubCard)
                        .border(1.dp, if (period == value) HubBlue else HubLine, RoundedCornerShape(999.dp))
                        .clickable { period = value }
                        .padding(horizontal = 12.dp, vertical = 7.dp),
                    color = if (period == value) Color.White else HubText,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        if (message.isNotBlank()) Text(message, color = if (message.startsWith("HTTP")) HubRed else HubMuted, fontSize = 13.sp)
        summary?.let { data ->
            data.keys().forEach { key ->
                Text("$key: ${data.opt(key)}", modifier = Modifier.fillMaxWidth().background(HubCard).padding(10.dp), color = HubText, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun HubButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, danger: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(containerColor = if (danger) HubRed else HubBlue, contentColor = Color.White)
    ) {
        Text(text, fontWeight = FontWeight.Bold, fontSize = 13.sp)
    }
}
