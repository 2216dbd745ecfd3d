package com.taldemex.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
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
object QrScannerLabels {
  // Label of the close button
  internal val closeLabel: Function3<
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
          // Every argument but the literal label is left at the Text default.
          lowered(composer, 0) { Text("Закрыть") }
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
        // The lambda must return Unit to match the Function3 type the field holds.
        Unit
      }.asContent()
}
