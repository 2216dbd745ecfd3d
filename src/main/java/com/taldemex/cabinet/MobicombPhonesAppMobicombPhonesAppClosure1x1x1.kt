package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

/**
 * Suspend wrapper that loads the config; the scope argument is unused.
 */
internal class MobicombPhonesAppMobicombPhonesAppClosure1x1x1 : suspend (CoroutineScope) -> RuMobileConfig {
    override suspend fun invoke(scope: CoroutineScope): RuMobileConfig = loadRuMobileConfig()
}
