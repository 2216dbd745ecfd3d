package com.taldemex.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text__4IGK_g
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds the close-button label as one composable lambda created once and reused, so each
 * recomposition does not allocate a new lambda for the same static content.
 */
object `ComposableSingletons$QrScannerKt` {
  // Label of the close button
  internal val `lambda$_1082827298`: Function3<
    RowScope,
    Composer,
    Int,
    Unit,
  > =
      composableLambdaInstance(-1082827298, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C156@7338L15:QrScanner.kt#lodqiw")
        // With bits 0 and 4 of changed, a value of 16 means nothing this lambda reads has changed,
        // so while the composer is skipping, the whole group is left as it was.
        if ((changed and 17) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // Trace events are emitted only while a trace is being recorded; the start and end calls
          // must stay paired across the same branch.
          if (isTraceInProgress()) {
            traceEventStart(-1082827298, changed, -1,
                "com.taldemex.cabinet.ComposableSingletons${'$'}QrScannerKt.lambda$-1082827298.<anonymous> (QrScanner.kt:156)")
          }
          // The trailing 6 and 131070 describe which arguments were passed; every other argument
          // here is left at the Text default, so only the literal label is set.
          Text__4IGK_g("Закрыть", null, 0L, 0L, null, null, null, 0L, null,
              null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
        // The lambda must return Unit to match the Function3 type the field holds.
        Unit
      }.asContent()
}
