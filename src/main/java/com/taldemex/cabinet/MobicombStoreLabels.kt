package com.taldemex.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Temporary: the store's labels of ComposableSingletons.2.kt (same member names), which joins the build with the
// last part. Then the callers point at ComposableSingletons and this file is deleted.
internal object MobicombStoreLabels {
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
