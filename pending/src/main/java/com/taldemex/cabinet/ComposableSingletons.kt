package com.taldemex.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas reused by the screens in MainActivity.kt.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:argument-list-wrapping", "ktlint:standard:backing-property-naming")
internal object ComposableSingletons {
  /**
   * Each value is created once when the object loads, so every caller passing it gets the same
   * lambda instance rather than a fresh one per recomposition.
   */
  val `lambda-1583385068`: @Composable () -> Unit = @Composable { RuMobileAdminApp() }

  val `lambda-1086407051`: @Composable () -> Unit = @Composable { NativeAdminHubApp() }

  val `lambda-1911046675`: @Composable () -> Unit = @Composable { NativeIptvAdminApp() }

  val `lambda-1110511122`: @Composable () -> Unit = @Composable { NativeVpnAdminApp() }

  val `lambda-309975569`: @Composable () -> Unit = @Composable { NativeBgwModerationApp() }

  val `lambda490559984`: @Composable () -> Unit = @Composable { NativeClientsUsersApp() }

  val `lambda1291095537`: @Composable () -> Unit = @Composable { NativeClientsServicesApp() }

  val `lambda2091631090`: @Composable () -> Unit = @Composable { MobicombPhonesApp() }

  val `lambda-17722854`: @Composable () -> Unit = @Composable { CabinetApp() }

  /**
   * The LazyItemScope receiver means this can only be passed as the content of a single lazy-list
   * item, here the empty-list placeholder.
   */
  val `lambda266403745`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Операций пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextSoft)
  }

  /**
   * Uses 10.dp padding, unlike the 8.dp used by the other empty-list placeholders.
   */
  val `lambda-1130470036`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Публикаций пока нет.", modifier = Modifier.padding(10.dp), fontSize = 12.sp, color = TextSoft)
  }

  val `lambda-401994604`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Сообщений пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextSoft)
  }

  val `lambda1020896320`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Опросов пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextSoft)
  }

  /**
   * Same text and style as the lambda below at 68, but kept as a separate instance, so changing
   * one label does not change the other.
   */
  val `lambda-38171822`: @Composable () -> Unit = @Composable {
    Text("Редактировать", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  /**
   * Same text and style as the lambda at 72; each pair serves a different caller.
   */
  val lambda1195892465: @Composable () -> Unit = @Composable {
    Text("Удалить", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  val `lambda-407273033`: @Composable LazyItemScope.() -> Unit = @Composable {
    // Uses TextMuted, unlike the other empty-list placeholders, which use TextSoft.
    Text("Комментариев пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextMuted)
  }

  val `lambda-1234199576`: @Composable () -> Unit = @Composable {
    Text("Редактировать", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  val `lambda-126780833`: @Composable () -> Unit = @Composable {
    Text("Удалить", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  /**
   * Two Text calls with no wrapping layout, so the caller's scope decides how they are arranged.
   */
  val `lambda-1807352675`: @Composable () -> Unit = @Composable {
    Text("Контроль финансов", fontWeight = FontWeight.Black, fontSize = 20.sp, color = TextMain)
    // The top padding keeps the notice visually separate from the heading.
    Text(modifier = Modifier.padding(top = 6.dp),
        text = "Начиная с версии 0.7.2 финансовые записи, категории, цели и совместные пакеты хранятся только локально на устройстве. Сервер не принимает и не хранит данные калькулятора.", fontSize = 12.sp,
        lineHeight = 18.sp, color = TextSoft)
  }

  val `lambda524678864`: @Composable () -> Unit = @Composable {
    // Loader row: the spacing keeps the cat animation, the spinner and the label 12.dp apart,
    // centred on one line.
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      MiniCatLoader(Modifier.size(54.dp))
      CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold)
      Text("Загрузка", fontSize = 13.sp, color = TextSoft)
    }
  }
}
