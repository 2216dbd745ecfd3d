package com.taldemex.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas reused by the screens in MainActivity.kt.
/**
 * Holds every shared composable slot lambda as one instance, so a caller that passes these gets
 * the same object on each recomposition and its content parameter never counts as changed.
 */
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

    /**
     * The 19.dp box sizes the drawn icon, and StoreText is passed as its tint.
     */
    val lambda1: @Composable (() -> Unit) = {
        val tint = StoreText
        val modifier = Modifier.size(19.dp)
        HamburgerIcon(modifier, tint)
    }

    /**
     * Labels in this object carry no state and read no parameters, which is what lets one instance
     * serve every call site.
     */
    val lambda2: @Composable (() -> Unit) = {
        Text("Имя")
    }

    val lambda3: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val lambda4: @Composable (() -> Unit) = {
        Text("Комментарий")
    }

    /**
     * The RowScope receiver types fit a content slot laid out in a Row; the bare () -> Unit ones
     * fit slots with no receiver.
     */
    val lambda5: @Composable (RowScope.() -> Unit) = {
        Text("Консультация", fontWeight = FontWeight.Black)
    }

    val lambda6: @Composable (RowScope.() -> Unit) = {
        Text("Звонок", fontWeight = FontWeight.Black)
    }

    val lambda7: @Composable (() -> Unit) = {
        Text("ФИО")
    }

    /**
     * Identical text in lambda3, lambda8, lambda14 and lambda30 still gives four separate
     * instances, so changing one label leaves the other screens untouched.
     */
    val lambda8: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val lambda9: @Composable (() -> Unit) = {
        Text("Город")
    }

    val lambda10: @Composable (() -> Unit) = {
        Text("Дата")
    }

    val lambda11: @Composable (() -> Unit) = {
        Text("Email")
    }

    val lambda12: @Composable (() -> Unit) = {
        Text("Комментарий")
    }

    val lambda13: @Composable (() -> Unit) = {
        Text("Имя")
    }

    val lambda14: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val lambda15: @Composable (() -> Unit) = {
        Text("Комментарий")
    }

    val lambda16: @Composable (RowScope.() -> Unit) = {
        Text("Отправить заявку", fontWeight = FontWeight.Black)
    }

    val lambda17: @Composable (RowScope.() -> Unit) = {
        Text("Выйти", fontWeight = FontWeight.Black)
    }

    /**
     * Ellipsis with maxLines = 1 keeps this 12.sp label on one line and cuts it short instead of
     * wrapping when the row is narrow.
     */
    val lambda18: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Конфиденциальность",
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    val lambda19: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Удаление аккаунта",
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    val lambda20: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Открыть политику",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val lambda21: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Удаление данных",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val lambda22: @Composable (() -> Unit) = {
        Text("Пароль аккаунта")
    }

    /**
     * The word shown in this prompt is the one the user is asked to type, so any check of the
     * typed text elsewhere must match it exactly.
     */
    val lambda23: @Composable (() -> Unit) = {
        Text("Введите УДАЛИТЬ")
    }

    val lambda24: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Обновить",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val lambda25: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Страница удаления",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val lambda26: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Email запрос",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The label tells the user that either a phone number or a login is accepted in this field.
     */
    val lambda27: @Composable (() -> Unit) = {
        Text("Телефон или логин My GKS")
    }

    val lambda28: @Composable (() -> Unit) = {
        Text("Пароль")
    }

    val lambda29: @Composable (RowScope.() -> Unit) = {
        Text("Регистрация", fontWeight = FontWeight.Black)
    }

    val lambda30: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val lambda31: @Composable (() -> Unit) = {
        Text("Email")
    }

    val lambda32: @Composable (() -> Unit) = {
        Text("Имя")
    }

    val lambda33: @Composable (() -> Unit) = {
        Text("Фамилия")
    }

    val lambda34: @Composable (() -> Unit) = {
        Text("Пароль")
    }

    val lambda35: @Composable (() -> Unit) = {
        Text("Повтор")
    }

    val lambda36: @Composable (() -> Unit) = {
        Text("Ответ")
    }

    val lambda37: @Composable (RowScope.() -> Unit) = {
        Text("Обновить", fontWeight = FontWeight.Black)
    }

    val lambda38: @Composable (RowScope.() -> Unit) = {
        Text("К входу", fontWeight = FontWeight.Black)
    }

    val lambda39: @Composable (() -> Unit) = {
        Text("Поиск")
    }

}
