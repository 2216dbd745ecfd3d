/*
 * Holds ready-made composable lambdas as vals of one object. Each one is built once, when the
 * object is first used, so every caller that passes it hands Compose the same instance. The first
 * group wraps the app roots, each called with no arguments. The rest are small Text slots whose
 * receiver decides where they fit: LazyItemScope ones fit a lazy list's item content, RowScope
 * ones fit a button's content row, and plain () -> Unit ones fit a text field's label. No val
 * reads or changes shared state, and colors and drawing helpers come from elsewhere in the
 * package.
 */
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

// Shared composable lambdas reused by the app's screens.
@Suppress("ktlint:standard:function-naming", "ktlint:standard:property-naming", "ktlint:standard:class-naming", "ktlint:standard:max-line-length", "ktlint:standard:argument-list-wrapping", "ktlint:standard:backing-property-naming")
internal object ComposableSingletons {
  /**
   * Each app-root val only calls its composable with no arguments, so this object supplies no
   * parameters or state to it; pointing a caller at a different root means changing which val it
   * uses.
   */
  val ruMobileAdminApp: @Composable () -> Unit = @Composable { RuMobileAdminApp() }

  val nativeAdminHubApp: @Composable () -> Unit = @Composable { NativeAdminHubApp() }

  val nativeIptvAdminApp: @Composable () -> Unit = @Composable { NativeIptvAdminApp() }

  val nativeVpnAdminApp: @Composable () -> Unit = @Composable { NativeVpnAdminApp() }

  val nativeBgwModerationApp: @Composable () -> Unit = @Composable { NativeBgwModerationApp() }

  val nativeClientsUsersApp: @Composable () -> Unit = @Composable { NativeClientsUsersApp() }

  val nativeClientsServicesApp: @Composable () -> Unit = @Composable { NativeClientsServicesApp() }

  val mobicombPhonesApp: @Composable () -> Unit = @Composable { MobicombPhonesApp() }

  val cabinetApp: @Composable () -> Unit = @Composable { CabinetApp() }

  /**
   * The empty-list placeholders share 12 sp text and 8 dp padding, except noPostsPlaceholder,
   * which pads 10 dp. The LazyItemScope receiver lets one be passed directly as a lazy list item's
   * content.
   */
  val noEntriesPlaceholder: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Операций пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextSoft)
  }

  val noPostsPlaceholder: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Публикаций пока нет.", modifier = Modifier.padding(10.dp), fontSize = 12.sp, color = TextSoft)
  }

  val noMessagesPlaceholder: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Сообщений пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextSoft)
  }

  val noPollsPlaceholder: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Опросов пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextSoft)
  }

  /**
   * Same text and style as commentEditButtonLabel below, but kept as a separate instance, so changing
   * one label does not change the other.
   */
  val postEditButtonLabel: @Composable () -> Unit = @Composable {
    Text("Редактировать", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  /**
   * Same text and style as commentDeleteButtonLabel below; each pair serves a different caller.
   */
  val postDeleteButtonLabel: @Composable () -> Unit = @Composable {
    Text("Удалить", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  /**
   * Unlike the other placeholders this one uses TextMuted rather than TextSoft, so recoloring
   * TextSoft leaves it unchanged.
   */
  val noCommentsPlaceholder: @Composable LazyItemScope.() -> Unit = @Composable {
    Text("Комментариев пока нет.", modifier = Modifier.padding(8.dp), fontSize = 12.sp, color = TextMuted)
  }

  /**
   * Pairs with postEditButtonLabel, so a change to this label's text or color has to be repeated
   * there for both screens to stay alike.
   */
  val commentEditButtonLabel: @Composable () -> Unit = @Composable {
    Text("Редактировать", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  val commentDeleteButtonLabel: @Composable () -> Unit = @Composable {
    Text("Удалить", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = Color.Black)
  }

  /**
   * Emits two Text calls with no container of its own, so the caller's layout decides where they
   * go. In a Column the body sits 6 dp below the title, while in a Box both would draw at the same
   * origin.
   */
  val financesLocalOnlyHeader: @Composable () -> Unit = @Composable {
    Text("Контроль финансов", fontWeight = FontWeight.Black, fontSize = 20.sp, color = TextMain)
    // An 18 sp line height on 12 sp text gives line spacing 1.5 times the font size for this long
    // paragraph, whose wording states that finance data stays on the device.
    Text(modifier = Modifier.padding(top = 6.dp),
        text = "Начиная с версии 0.7.2 финансовые записи, категории, цели и совместные пакеты хранятся только локально на устройстве. Сервер не принимает и не хранит данные калькулятора.", fontSize = 12.sp,
        lineHeight = 18.sp, color = TextSoft)
  }

  /**
   * Lays out three pieces left to right, centered vertically. With 12 dp gaps, the text starts 54
   * + 12 + 24 + 12 = 102 dp from the row's start.
   */
  val catLoaderRow: @Composable () -> Unit = @Composable {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
      MiniCatLoader(Modifier.size(54.dp))
      CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold)
      Text("Загрузка", fontSize = 13.sp, color = TextSoft)
    }
  }

    /**
     * Draws HamburgerIcon at 19 dp, tinted with StoreText; the local vals only name the two
     * arguments before they are passed in order.
     */
    val storeMenuIcon: @Composable (() -> Unit) = {
        val tint = StoreText
        val modifier = Modifier.size(19.dp)
        HamburgerIcon(modifier, tint)
    }

    /**
     * The order, consultation and call form labels set no style of their own, so they take the
     * current LocalTextStyle and content color, which a Material3 text field sets for its label.
     */
    val orderNameLabel: @Composable (() -> Unit) = {
        Text("Имя")
    }

    val orderPhoneLabel: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val orderCommentLabel: @Composable (() -> Unit) = {
        Text("Комментарий")
    }

    /**
     * RowScope button labels in this block use FontWeight.Black at the default size, while the
     * privacy and deletion buttons further down use 11 sp Bold, so the two groups differ in weight
     * and size.
     */
    val orderConsultationButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Консультация", fontWeight = FontWeight.Black)
    }

    val orderCallButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Звонок", fontWeight = FontWeight.Black)
    }

    val consultationNameLabel: @Composable (() -> Unit) = {
        Text("ФИО")
    }

    /**
     * Identical text in orderPhoneLabel, consultationPhoneLabel, callPhoneLabel and registrationPhoneLabel still gives four separate
     * instances, so changing one label leaves the other screens untouched.
     */
    val consultationPhoneLabel: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val consultationCityLabel: @Composable (() -> Unit) = {
        Text("Город")
    }

    val consultationDateLabel: @Composable (() -> Unit) = {
        Text("Дата")
    }

    val consultationEmailLabel: @Composable (() -> Unit) = {
        Text("Email")
    }

    val consultationCommentLabel: @Composable (() -> Unit) = {
        Text("Комментарий")
    }

    /**
     * The call form repeats the order form's three labels word for word, yet keeps its own
     * instances, so either form can be relabeled alone.
     */
    val callNameLabel: @Composable (() -> Unit) = {
        Text("Имя")
    }

    val callPhoneLabel: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val callCommentLabel: @Composable (() -> Unit) = {
        Text("Комментарий")
    }

    val sendApplicationButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Отправить заявку", fontWeight = FontWeight.Black)
    }

    val myGksSignOutButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Выйти", fontWeight = FontWeight.Black)
    }

    /**
     * maxLines = 1 with Ellipsis keeps each tab label one line high. If the 12 sp text does not
     * fit the tab's width, it ends in an ellipsis instead of wrapping.
     */
    val privacyTabLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Конфиденциальность",
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    val accountDeletionTabLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Удаление аккаунта",
            fontSize = 12.sp,
            fontWeight = FontWeight.Black,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * The four privacy-screen link buttons share 11 sp Bold text and differ only in wording.
     */
    val openPolicyButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Открыть политику",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val dataDeletionButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Удаление данных",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val deletePasswordLabel: @Composable (() -> Unit) = {
        Text("Пароль аккаунта")
    }

    /**
     * The label's wording shows the word the user is asked to type; nothing in this object checks
     * the entered value.
     */
    val deleteConfirmLabel: @Composable (() -> Unit) = {
        Text("Введите УДАЛИТЬ")
    }

    /**
     * Uses the same word as registrationCaptchaRefreshButtonLabel but in 11 sp Bold rather than
     * default-size Black, so swapping one refresh label for the other changes how the button
     * looks.
     */
    val deleteCaptchaRefreshButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Обновить",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val deletionPageButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Страница удаления",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    val deletionEmailButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = "Email запрос",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Like the form labels above, the login and registration labels are plain Text.
     * registrationPhoneLabel and registrationPasswordLabel repeat the wording of other labels but
     * remain separate instances.
     */
    val myGksLoginLabel: @Composable (() -> Unit) = {
        Text("Телефон или логин My GKS")
    }

    val myGksPasswordLabel: @Composable (() -> Unit) = {
        Text("Пароль")
    }

    val myGksRegisterButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Регистрация", fontWeight = FontWeight.Black)
    }

    val registrationPhoneLabel: @Composable (() -> Unit) = {
        Text("Телефон")
    }

    val registrationEmailLabel: @Composable (() -> Unit) = {
        Text("Email")
    }

    val registrationFirstNameLabel: @Composable (() -> Unit) = {
        Text("Имя")
    }

    val registrationLastNameLabel: @Composable (() -> Unit) = {
        Text("Фамилия")
    }

    val registrationPasswordLabel: @Composable (() -> Unit) = {
        Text("Пароль")
    }

    val registrationConfirmLabel: @Composable (() -> Unit) = {
        Text("Повтор")
    }

    val registrationCaptchaAnswerLabel: @Composable (() -> Unit) = {
        Text("Ответ")
    }

    /**
     * Registration's two buttons use Black weight at the default size, matching
     * myGksRegisterButtonLabel and the sign-out label rather than the 11 sp privacy buttons.
     */
    val registrationCaptchaRefreshButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("Обновить", fontWeight = FontWeight.Black)
    }

    val registrationBackToLoginButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text("К входу", fontWeight = FontWeight.Black)
    }

    /**
     * A single unstyled label that, like the other () -> Unit labels, matches the shape of a
     * Material3 text field's label slot.
     */
    val catalogSearchLabel: @Composable (() -> Unit) = {
        Text("Поиск")
    }

}
