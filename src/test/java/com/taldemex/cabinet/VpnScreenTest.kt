/*
 * Robolectric Compose tests of the cabinet's VPN tab against the stub server, with tunnels
 * recorded in WireGuardTunnelShadow. The tests check the security mode stored on the account and
 * its reset. They also cover starting and stopping a tunnel from config text, or from a config URL
 * published on the stub's nordlane service. A config that the WireGuard parser refuses must show
 * an error and leave no tunnel up. Tunnel configs are compared after a parse-and-print round trip,
 * so the layout of the text does not affect the comparison.
 */
package com.taldemex.cabinet

import android.app.Activity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.wireguard.config.Config
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.CabinetApiBackend
import stubs.StubServer
import stubs.WireGuardTunnelShadow

@RunWith(RobolectricTestRunner::class)
class VpnScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val stub = StubServer().start()
    private val account = stub.cabinetApi.addAccount("+821077778888", "vpn-pass")

    @After fun stop() {
        // Stops any tunnel a test left up before the server shuts down.
        Spi4kaWireGuard.stop(ApplicationProvider.getApplicationContext())
        shutDownAndDrain(stub)
    }

    /**
     * Normalises config text through the WireGuard parser, so it can be compared with the config a
     * tunnel was brought up with.
     */
    private fun parsed(text: String) = Config.parse(text.byteInputStream()).toWgQuickString()

    @Test fun securityModeIsStoredOnServerAndResetReturnsToMilloVpn() {
        compose.openCabinet(stub, Tab.Vpn, account).use {
            compose.onNodeWithText("Форпост").performClick()
            compose.waitForText("Режим VPN изменён")
            assertEquals("forpost", account.securityMode)
            // The mode chip turns selected only after the server confirms, so the test polls for
            // it.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Форпост") and isSelected()).fetchSemanticsNodes().isNotEmpty() }

            compose.onNodeWithText("Сбросить Форпост").performClick()
            compose.waitForText("Форпост сброшен")
            // Resetting stores millo_vpn on the server.
            assertEquals("millo_vpn", account.securityMode)
        }
    }

    @Test fun allowedTunnelResetsModeComesUpWithParsedConfigTextAndStops() {
        // Starting in forpost lets the test see that bringing the tunnel up resets the mode to
        // millo_vpn.
        account.securityMode = "forpost"
        compose.openCabinet(stub, Tab.Vpn, account).use { scenario ->
            compose.onNodeWithText("Запустить VPN").performClick()
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Starting the VPN launches the consent activity for a result; answering that
                // intent with RESULT_OK grants permission.
                shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            }
            compose.waitForText("VPN запущен: My-GKS-VPN")
            assertEquals("millo_vpn", account.securityMode)
            // The tunnel named My-GKS-VPN must carry exactly the account's config text.
            assertEquals(parsed(account.vpnConfigText), WireGuardTunnelShadow.up["My-GKS-VPN"]?.toWgQuickString())

            compose.onNodeWithText("Остановить VPN").performClick()
            compose.waitForText("VPN остановлен")
            assertTrue(WireGuardTunnelShadow.up.isEmpty())
            compose.onNodeWithText("Запустить VPN").assertExists()
        }
    }

    @Test fun configUrlFromServerIsDownloadedFromNordlane() {
        // A null prepare result means permission is already granted, so no consent activity is
        // started.
        ShadowVpnService.setPrepareResult(null)
        val portalConfig = CabinetApiBackend.wireGuardConfig(99)
        // publish returns the URL at which the config is served, and the account hands that URL
        // out as its config location.
        account.vpnConfigUrl = stub.nordlane.publish(portalConfig)
        compose.openCabinet(stub, Tab.Vpn, account).use {
            compose.onNodeWithText("Запустить VPN").performClick()
            compose.waitForText("VPN запущен")
            assertEquals(parsed(portalConfig), WireGuardTunnelShadow.up["My-GKS-VPN"]?.toWgQuickString())
            compose.onNodeWithText("Остановить VPN").performClick()
        }
    }

    @Test fun configTheParserRefusesShowsItsErrorAndNoTunnel() {
        ShadowVpnService.setPrepareResult(null)
        // An Interface section alone, with no key or peer; the app must refuse it with the message
        // below and leave the VPN off.
        account.vpnConfigText = "[Interface]\nAddress = 10.66.0.9/32\n"
        compose.openCabinet(stub, Tab.Vpn, account).use {
            compose.onNodeWithText("Запустить VPN").performClick()
            compose.waitForText("VPN config is not a WireGuard .conf")
            assertTrue(WireGuardTunnelShadow.up.isEmpty())
            compose.onNodeWithText("VPN выключен").assertExists()
        }
    }
}
