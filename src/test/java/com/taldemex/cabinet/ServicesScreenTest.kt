/*
 * Robolectric Compose tests of the cabinet's Services tab, run against a stub server. Each test
 * opens the tab through openCabinet for a fresh account and drives the UI by its visible Russian
 * labels. It then checks both the on-screen messages and what the stub recorded on the account,
 * such as service requests and cinema codes. Managed services are seeded on the stub before
 * openCabinet, so the first load of the tab already contains them.
 */
package com.taldemex.cabinet

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasScrollAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ServicesScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The server starts when the test instance is built, so every test gets its own server and
     * account, and stopStub shuts it down afterwards.
     */
    private val stub = StubServer().start()
    private val account = stub.cabinetApi.addAccount("+821033334444", "svc-pass")

    @After fun stopStub() = shutDownAndDrain(stub)

    /**
     * Scrolls the first scrollable node until a node with this text is on screen, so lower
     * sections can be clicked or asserted.
     */
    private fun scrollTo(text: String) = compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))

    @Test fun expertCareRequestIsSentListedAndDeleted() {
        compose.openCabinet(stub, Tab.Services, account).use {
            compose.onNode(hasSetTextAction() and hasText("Что нужно сделать")).performTextReplacement("Настроить роутер")
            compose.onNodeWithText("Отправить заявку").performClick()
            compose.waitForText("Заявка отправлена")
            // The server side must hold exactly one request, with this service type and message,
            // before the list is checked for it.
            assertEquals(listOf("expert_care" to "Настроить роутер"), account.serviceRequests.map { it.getString("service_type") to it.getString("message") })
            compose.waitForText("Настроить роутер")

            compose.onNodeWithText("Удалить").performClick()
            compose.waitForText("Заявка удалена")
            assertTrue(account.serviceRequests.isEmpty())
            // The deleted row disappears asynchronously, so the test polls for up to 10 s instead
            // of asserting at once.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Настроить роутер")).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test fun cinemaCodeIsSentAndFieldCleared() {
        compose.openCabinet(stub, Tab.Services, account).use {
            scrollTo("Отправить код")
            compose.onNode(hasSetTextAction() and hasText("Код")).performTextReplacement("KINO-2024")
            compose.onNodeWithText("Отправить код").performClick()
            compose.waitForText("Код отправлен")
            assertEquals(listOf("KINO-2024"), account.cinemaCodes)
            // After a successful send, the typed code appears nowhere on screen, which shows the
            // field was emptied.
            compose.onNodeWithText("KINO-2024").assertDoesNotExist()
        }
    }

    @Test fun managedServicesFromMeAreListed() {
        stub.cabinetApi.addManagedService(account, "IPTV Премиум", "active", "2027-01-31")
        compose.openCabinet(stub, Tab.Services, account).use {
            scrollTo("IPTV Премиум")
            compose.onNodeWithText("active").assertExists()
            // The expiry date is shown with the "до" prefix.
            compose.onNodeWithText("до 2027-01-31").assertExists()
        }
    }
}
