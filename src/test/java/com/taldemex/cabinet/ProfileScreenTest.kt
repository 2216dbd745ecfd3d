/*
 * Exercises the cabinet's profile area under Robolectric against a stub holding one account.
 * openProfile logs in through the login screen, or relies on a token kept from an earlier launch,
 * then opens the profile and picks a section tab. Each test edits through the Compose tree and
 * checks what the stub account stored: profile fields, player settings, codes, links or captcha
 * questions. Clicks scroll the node into view and fire its semantics click action. Text goes into
 * the first field with the label. The QR test also draws the window to a bitmap and decodes it
 * with ZXing.
 */
package com.taldemex.cabinet

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ProcessCameraProviderShadow
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The account every test logs into; openProfile types its phone and the password secret1.
     */
    private val account = stub.cabinetApi.addAccount("+821012345678", "secret1")

    @After fun stopStub() = shutDownAndDrain(stub)

    /** The cabinet in a test-registered activity, logged in through LoginScreen unless a token is kept, on the profile's [section]. */
    private fun openProfile(section: String, login: Boolean = true): ActivityScenario<ComponentActivity> {
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The cabinet is composed inside the launched activity, where the empty compose rule then
        // finds its tree.
        val scenario = ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent { CabinetApp() } }
        // With login false, the app must start past the login screen on a token stored by an
        // earlier launch in the same test.
        if (login) {
            type("Телефон", account.phone)
            type("Пароль", "secret1")
            click("Войти")
        }
        waitForText("Профиль")
        compose.onNodeWithText("Профиль").performClick()
        click(section)
        return scenario
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the first matching field into view before replacing its text, so fields low in a
     * long column can be filled.
     */
    private fun type(label: String, text: String) = compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performScrollTo().performTextReplacement(text)

    /** Clicks through the node's click action: rows inside lazy lists sit in a scrolled column that performScrollTo leaves. */
    private fun click(text: String, index: Int = 0) = compose.onAllNodes(hasText(text))[index].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Copies a JSON string array to a list so it compares equal to listOf.
     */
    private fun strings(array: JSONArray) = List(array.length()) { array.getString(it) }

    @Test fun profileSavedWithPickedStylesAndVipStylesOnlyWithVip() {
        openProfile("Данные").use {
            type("Имя в кабинете", "Анна К")
            // Without VIP, only the color and frame are stored; the font and effect keys stay
            // absent even though they were picked.
            click("Белый")
            click("Сплошная")
            click("С засечками")
            click("Свечение")
            click("Сохранить профиль")
            waitForText("Профиль сохранён")
            val client = account.client()
            assertEquals("Анна К", client.getString("display_name"))
            assertEquals("#F4EFE3", client.getString("display_name_color"))
            assertEquals("solid", client.getString("profile_frame_style"))
            assertFalse(client.has("display_name_font"))
            assertFalse(client.has("showcase_effect"))
            assertEquals("company", client.getString("company_profile_type"))
        }
        // The account turns VIP on the stub only. Waiting for the no-VIP notice to vanish makes
        // sure the reopened screen has reloaded before the same picks are saved again.
        account.vip = true
        openProfile("Данные", login = false).use {
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Без VIP эти поля не сохраняются.")).fetchSemanticsNodes().isEmpty() }
            click("С засечками")
            click("Свечение")
            click("Сохранить профиль")
            waitForText("Профиль сохранён")
            val client = account.client()
            assertEquals("serif", client.getString("display_name_font"))
            assertEquals("glow", client.getString("showcase_effect"))
            // The frame from the first save survives the second one.
            assertEquals("solid", client.getString("profile_frame_style"))
        }
    }

    @Test fun tvCategoriesHiddenShownAndMovedAreSavedAsPlayerSettings() {
        listOf("Кино", "Спорт", "Новости").forEach { account.playerCategories.put(JSONObject().put("title", it)) }
        openProfile("ТВ").use {
            // Switch 0 is the category bar; the categories follow in order once the payload has them.
            compose.waitUntil(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == 4 }
            // Index 2 is the second category, so hiding it stores exactly that title, and clicking
            // it again empties hidden_categories.
            compose.onAllNodes(isToggleable())[2].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { strings(account.playerSettings.optJSONArray("hidden_categories") ?: JSONArray()) == listOf("Спорт") }
            waitForText("Настройки ТВ сохранены")
            compose.onAllNodes(isToggleable())[2].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(10_000) { account.playerSettings.optJSONArray("hidden_categories")?.length() == 0 }

            // Moving the third category to position 1 puts it first and shifts the other two down,
            // while the category bar switch stays on.
            click("№ 3")
            click("1")
            compose.waitUntil(10_000) {
                strings(account.playerSettings.optJSONArray("category_order") ?: JSONArray()) == listOf("Новости", "Кино", "Спорт")
            }
            assertTrue(account.playerSettings.getBoolean("show_category_bar"))
        }
    }

    @Test fun tvLoggedInByTypedCodeAndByScannedQrAndScannerCloses() {
        val typed = stub.cabinetApi.issuePlayerCode()
        openProfile("ТВ").use {
            type("Код с экрана ТВ", typed)
            click("Подключить")
            waitForText("ТВ авторизация отправлена")
            // The stub maps the typed code to this very account instance.
            assertSame(account, stub.cabinetApi.playerCodes[typed])

            // With the camera granted, the scanner opens without a prompt. The camera shadow holds
            // two bindings while it is open and must hold none after it closes.
            shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
            click("Сканировать QR")
            waitForText("Закрыть")
            compose.waitForIdle()
            assertEquals(2, ProcessCameraProviderShadow.bound.size)
            click("Закрыть")
            compose.onNodeWithText("Закрыть").assertDoesNotExist()
            assertTrue(ProcessCameraProviderShadow.bound.isEmpty())

            val scanned = stub.cabinetApi.issuePlayerCode()
            // Telling the camera shadow what code is in view lets the second scan read it, connect
            // the player and close the scanner without a click.
            ProcessCameraProviderShadow.inView = scanned
            click("Сканировать QR")
            waitForText("ТВ плеер подключен к кабинету")
            assertSame(account, stub.cabinetApi.playerCodes[scanned])
            compose.onNodeWithText("Закрыть").assertDoesNotExist()
        }
    }

    @Test fun passwordChangedAndWrongOldPasswordRefused() {
        openProfile("Пароль").use {
            type("Текущий пароль", "wrong")
            type("Новый пароль", "secret2")
            click("Сменить пароль")
            waitForText("Неверный текущий пароль")
            assertEquals("secret1", account.password)

            // Only the current password is retyped; the new one stays in its field from the
            // refused attempt.
            type("Текущий пароль", "secret1")
            click("Сменить пароль")
            waitForText("Пароль изменен")
            assertEquals("secret2", account.password)
        }
    }

    /**
     * Native graphics mode makes view.draw produce real pixels, which qrOnScreen needs to decode
     * the image.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun socialLinkSavedAndDeletedAndQrShortLinkCreatedAndDeleted() {
        openProfile("Ссылки").use { scenario ->
            click("instagram")
            type("Ссылка instagram", "https://instagram.example/anna")
            click("Сохранить ссылку")
            waitForText("Ссылка сохранена")
            // Excluding editable nodes waits for the saved link as shown outside the input field.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("https://instagram.example/anna") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("https://instagram.example/anna", account.socialLinks["instagram"]?.getString("url"))
            click("Удалить")
            waitForText("Ссылка удалена")
            assertTrue(account.socialLinks.isEmpty())

            type("Куда ведёт", "https://shop.example/anna")
            click("Создать QR")
            // Matched as a prefix because the message goes on with text this test does not pin
            // down.
            waitForText("QR ссылка создана: обычный QR, до ", substring = true)
            val publicUrl = account.shortLinks.single().getString("public_url")
            // Once created, the public URL appears twice on screen, and the drawn QR must decode
            // back to that same URL.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText(publicUrl)).fetchSemanticsNodes().size == 2 }
            compose.waitUntil(10_000) { qrOnScreen(scenario) == publicUrl }

            click("Удалить")
            waitForText("Short link deleted")
            assertTrue(account.shortLinks.isEmpty())
        }
    }

    /** Decodes the QR code image as drawn on the screen; null while none is found where its node stands. */
    private fun qrOnScreen(scenario: ActivityScenario<ComponentActivity>): String? {
        // The window bounds of the node described as QR serve as the crop rectangle, truncated to
        // whole pixels.
        val bounds = compose.onNode(hasContentDescription("QR ", substring = true)).performScrollTo().fetchSemanticsNode().boundsInWindow
        var pixels = IntArray(0)
        val width = bounds.width.toInt()
        val height = bounds.height.toInt()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Draws the whole decor view, then copies only the node's rectangle into pixels, one
            // row of width pixels after another.
            val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            pixels = IntArray(width * height).also { screen.getPixels(it, 0, width, bounds.left.toInt(), bounds.top.toInt(), width, height) }
        }
        // Any decode failure, including no code found in the crop, becomes null, so callers can
        // poll until the image is drawn.
        return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(width, height, pixels)))).text }.getOrNull()
    }

    @Test fun wrongCaptchaAnswerShowsErrorAndNewCaptchaThenRightOneDeletesAndLogsOut() {
        // Sums the terms before " ="; for example, "3 + 4 =" gives 7, so the wrong answer sent is
        // 8.
        fun answer(question: String) = question.substringBefore(" =").split(" + ").sumOf { it.toInt() }
        openProfile("Данные").use {
            compose.waitUntil(10_000) { stub.cabinetApi.captchaQuestions.size == 1 }
            val wrong = (answer(stub.cabinetApi.captchaQuestions.last()) + 1).toString()
            type("Пароль", "secret1")
            type("Напишите УДАЛИТЬ", "УДАЛИТЬ")
            type("Ответ", wrong)
            click("Удалить профиль")
            waitForText("Неверный ответ на капчу")
            // A wrong answer must make the stub issue a second question and clear the answer field
            // before the new question is shown.
            compose.waitUntil(10_000) {
                stub.cabinetApi.captchaQuestions.size == 2 && compose.onAllNodes(hasSetTextAction() and hasText(wrong)).fetchSemanticsNodes().isEmpty()
            }
            waitForText(stub.cabinetApi.captchaQuestions.last())

            // Only the answer is retyped; the password and confirmation word stay filled from the
            // first attempt.
            type("Ответ", answer(stub.cabinetApi.captchaQuestions.last()).toString())
            click("Удалить профиль")
            waitForText("Профиль удалён")
            waitForText("Войти")
            // Deleting returns the app to the login screen and removes the account from the stub.
            assertNull(stub.cabinetApi.account(account.phone))
        }
    }
}
