// Stand-in for the WireGuard tunnel device: GoBackend needs its native library (wg-go) and Android's VPN service,
// neither of which runs under Robolectric. This shadow (registered in robolectric.properties) keeps the project's
// path, Spi4kaWireGuard -> GoBackend.setState with the Config that Config.parse built, and records the tunnels up.
package stubs

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GoBackend::class)
class WireGuardTunnelShadow {
    @Implementation fun __constructor__(context: Context) = Unit

    @Implementation fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        // TOGGLE falls to the down branch; GoBackend flips the tunnel's current state.
        if (state == Tunnel.State.UP) up[tunnel.name] = requireNotNull(config) { "No config for ${tunnel.name}" } else up.remove(tunnel.name)
        tunnel.onStateChange(state)
        return state
    }

    companion object {
        /** The tunnels that are up, by name, with the config each came up with. */
        val up = ConcurrentHashMap<String, Config>()

        @JvmStatic @Resetter fun reset() = up.clear()
    }
}
