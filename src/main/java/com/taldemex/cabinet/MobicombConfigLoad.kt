/*
 * Suspend function value that delegates to loadRuMobileConfig and returns its RuMobileConfig,
 * whatever scope is passed.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.CoroutineScope

internal class MobicombConfigLoad : suspend (CoroutineScope) -> RuMobileConfig {
    override suspend fun invoke(scope: CoroutineScope): RuMobileConfig = loadRuMobileConfig()
}
