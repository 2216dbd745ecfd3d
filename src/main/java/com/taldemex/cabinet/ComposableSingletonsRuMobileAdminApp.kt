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
 * Each property holds one button label as a lambda built once per key, so those buttons recompose
 * without allocating new content lambdas.
 */
object `ComposableSingletons$RuMobileAdminAppKt` {
  // Label of the exit button
  internal val `lambda$_31025985`: Function3<
    RowScope,
    Composer,
    Int,
    Unit,
  > =
      composableLambdaInstance(-31025985, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C268@10989L13:RuMobileAdminApp.kt#lodqiw")
        // A value of 16 after masking with 17 means no input changed; when the composer is
        // skipping, the previous output is kept and Text is not called.
        if ((changed and 17) == 16 && composer.skipping) {
          composer.skipToGroupEnd()
        } else {
          // The key passed to traceEventStart must equal the one given to
          // composableLambdaInstance, so traces match this lambda.
          if (isTraceInProgress()) {
            traceEventStart(-31025985, changed, -1,
                "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-31025985.<anonymous> (RuMobileAdminApp.kt:268)")
          }
          // The changed flag of 6 marks the literal label as static, so Text can skip comparing it
          // on later passes.
          Text__4IGK_g("Выйти", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0,
              false, 0, 0, null, null, composer, 6, 0, 131070)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
        Unit
      }.asContent()

  // Label of the refresh button
  internal val `lambda$_1338962917`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-1338962917, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C297@12208L16:RuMobileAdminApp.kt#lodqiw")
    // This has the same skip rule as the other labels: masked bits equal to 16 mean the inputs are
    // unchanged.
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1338962917, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-1338962917.<anonymous> (RuMobileAdminApp.kt:297)")
      }
      // This label and the save label below differ only in the string and the key, and each key
      // must stay unique within the object.
      Text__4IGK_g("Обновить", null, 0L, 0L, null, null, null, 0L,
          null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the save button
  internal val `lambda$1097173518`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(1097173518, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C302@12460L17:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1097173518, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$1097173518.<anonymous> (RuMobileAdminApp.kt:302)")
      }
      // The save label passes no color or style, so it is drawn with Text defaults.
      Text__4IGK_g("Сохранить", null, 0L, 0L, null, null,
          null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the hide button, in red
  internal val `lambda$_535105364`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-535105364, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C395@18583L32:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-535105364, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-535105364.<anonymous> (RuMobileAdminApp.kt:395)")
      }
      // Passing AdminRed as the color changes the masks. The changed flag becomes 390 instead of
      // 6, and the default mask becomes 131066 instead of 131070, clearing the bit for the color
      // argument. If either mask is left unchanged, the color is ignored or handled wrongly.
      Text__4IGK_g("Скрыть", null, AdminRed, 0L, null,
          null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add button
  internal val `lambda$1786748996`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(1786748996, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C424@20112L16:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1786748996, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$1786748996.<anonymous> (RuMobileAdminApp.kt:424)")
      }
      // The add label uses the same default masks, so only the string differs from the other plain
      // labels.
      Text__4IGK_g("Добавить", null, 0L, 0L, null, null, null, 0L,
          null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add-phone button
  internal val `lambda$_1211227620`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-1211227620, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C510@24564L24:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1211227620, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-1211227620.<anonymous> (RuMobileAdminApp.kt:510)")
      }
      // The longer label text changes nothing else; any wrapping follows Text defaults because
      // maxLines and overflow are left at their defaults.
      Text__4IGK_g("Добавить телефон",
          null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0,
          131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the reset button, in red
  internal val `lambda$1856139862`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(1856139862, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C534@26864L34:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1856139862, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$1856139862.<anonymous> (RuMobileAdminApp.kt:534)")
      }
      // Like the hide label, the reset label needs both 390 and 131066 together with AdminRed; the
      // three change as a set.
      Text__4IGK_g("Сбросить", null, AdminRed,
          0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the delete button, in red
  internal val `lambda$858181235`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(858181235, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C556@28001L33:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(858181235, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$858181235.<anonymous> (RuMobileAdminApp.kt:556)")
      }
      // The delete label is red and uses the same argument masks as the other red labels.
      Text__4IGK_g("Удалить", null, AdminRed, 0L,
          null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add-gift button
  internal val `lambda$_1630700391`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-1630700391, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C579@29067L24:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1630700391, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-1630700391.<anonymous> (RuMobileAdminApp.kt:579)")
      }
      // The add-gift label passes no color, so it keeps the plain 6 and 131070 masks.
      Text__4IGK_g("Добавить подарок",
          null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0,
          131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the second delete button, in red
  internal val `lambda$_1459255610`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-1459255610, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C596@30257L33:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1459255610, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-1459255610.<anonymous> (RuMobileAdminApp.kt:596)")
      }
      // This delete lambda matches the one above in text and color but keeps its own key, since
      // each key ties the lambda to its own place in composition.
      Text__4IGK_g("Удалить", null, AdminRed, 0L,
          null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 390, 0, 131066)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add-notification button
  internal val `lambda$_1167549296`: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-1167549296, false) {
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C620@31425L28:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1167549296, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-1167549296.<anonymous> (RuMobileAdminApp.kt:620)")
      }
      // The add-notification label is a plain default-styled label; if a color is added, both of
      // its masks must change as they do for the red labels.
      Text__4IGK_g("Добавить уведомление",
          null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0,
          131070)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()
}
