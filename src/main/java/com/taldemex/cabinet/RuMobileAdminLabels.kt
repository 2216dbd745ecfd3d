/*
 * Holds a set of composable lambdas for a RowScope slot, each drawing one fixed button caption as
 * a Text. Because they live in a Kotlin object, every lambda is built once, when
 * RuMobileAdminLabels is first accessed, and the same instance is shared by every caller. Every
 * body takes the same path: record source information, skip the whole group when the changed flags
 * and the composer allow it, or else open a trace section if tracing is on, emit the Text through
 * lowered, and close the trace section. The rowScope parameter is accepted but never read. Four
 * labels pass AdminRed as the text color, and the other seven keep the Text defaults.
 */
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
 * Each field gives composableLambdaInstance its own integer key. The same integer is passed again
 * to traceEventStart, so a trace section can be matched to the lambda that produced it. The false
 * argument is the same for every field.
 */
object RuMobileAdminLabels {
  // Label of the exit button
  internal val exitLabel: Function3<
    RowScope,
    Composer,
    Int,
    Unit,
  > =
      composableLambdaInstance(-31025985, false) { rowScope: RowScope, composer: Composer, changed: Int ->
        sourceInformation(composer, "C268@10989L13:RuMobileAdminApp.kt#lodqiw")
        // Worked values: changed = 16 masks to 16, so the body is skipped whenever
        // composer.skipping is true. changed = 0 masks to 0 and changed = 17 masks to 17, so in
        // both of those cases the Text is always emitted.
        if ((changed and 17) == 16 && composer.skipping) {
          // skipToGroupEnd moves the composer past the content recorded on an earlier pass, so the
          // Text shown before stays in place without being rebuilt.
          composer.skipToGroupEnd()
        } else {
          // The start and end trace calls are each guarded by isTraceInProgress, so no tracing
          // work is done when no trace is running.
          if (isTraceInProgress()) {
            // The trace name joins the lambda key with a source marker, so a profiler can tell one
            // label's section from another's.
            traceEventStart(-31025985, changed, -1,
                "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-31025985.<anonymous> (RuMobileAdminApp.kt:268)")
          }
          // Only the literal caption is given to Text, so font, size and color come from the Text
          // defaults and the surrounding theme. lowered receives the composer, 0 and the content
          // lambda, and it is the only call here that emits anything.
          lowered(composer, 0) { Text("Выйти") }
          // This end call closes the section opened above. It is reached only on the emit path,
          // because the skip path never opens a section.
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        }
        // Unit is the result on both the skip path and the emit path.
        Unit
      }.asContent()

  // Label of the refresh button
  internal val refreshLabel: Function3<RowScope, Composer,
      Int, Unit> = composableLambdaInstance(-1338962917, false) {
      // refreshLabel and every field after it repeat exitLabel's skip-or-emit structure. Only the
      // key, the source marker, the caption and sometimes the color differ, so a change to one
      // body's structure usually needs the same change in all eleven.
      rowScope: RowScope, composer: Composer, changed: Int ->
    sourceInformation(composer, "C297@12208L16:RuMobileAdminApp.kt#lodqiw")
    if ((changed and 17) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1338962917, changed, -1,
            "com.taldemex.cabinet.ComposableSingletons${'$'}RuMobileAdminAppKt.lambda$-1338962917.<anonymous> (RuMobileAdminApp.kt:297)")
      }
      // The caption is passed as a literal, so changing the text means editing this line and
      // nothing else.
      lowered(composer, 0) { Text("Обновить") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the save button
  internal val saveLabel: Function3<RowScope, Composer,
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
      // Like the other uncolored labels, saveLabel sets only the caption and keeps every other
      // Text argument at its default.
      lowered(composer, 0) { Text("Сохранить") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the hide button, in red
  internal val hideTariffLabel: Function3<RowScope, Composer,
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
      // AdminRed overrides only the color. Size, weight and the other arguments stay at their
      // defaults, just as in the uncolored labels.
      lowered(composer, 0) { Text("Скрыть", color = AdminRed) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add button
  internal val addTariffLabel: Function3<RowScope, Composer,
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
      lowered(composer, 0) { Text("Добавить") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add-phone button
  internal val addPhoneLabel: Function3<RowScope, Composer,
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
      lowered(composer, 0) { Text("Добавить телефон") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the reset button, in red
  internal val resetPhoneLabel: Function3<RowScope, Composer,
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
      // resetPhoneLabel uses the same AdminRed override as hideTariffLabel, so the two captions
      // are drawn in the same red.
      lowered(composer, 0) { Text("Сбросить", color = AdminRed) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the delete button, in red
  internal val deletePhoneLabel: Function3<RowScope, Composer,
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
      // deletePhoneLabel and deleteGiftLabel draw the same caption in the same color. They are
      // still separate lambdas with different keys, so each keeps its own composition group and
      // its own trace section.
      lowered(composer, 0) { Text("Удалить", color = AdminRed) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add-gift button
  internal val addGiftLabel: Function3<RowScope, Composer,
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
      lowered(composer, 0) { Text("Добавить подарок") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the second delete button, in red
  internal val deleteGiftLabel: Function3<RowScope, Composer,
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
      // This caption and color match deletePhoneLabel exactly. If you edit one of them, check
      // whether the other should change too.
      lowered(composer, 0) { Text("Удалить", color = AdminRed) }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    Unit
  }.asContent()

  // Label of the add-notification button
  internal val addNotificationLabel: Function3<RowScope, Composer,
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
      // addNotificationLabel is the last label. Like the other add labels, it uses the default
      // Text color.
      lowered(composer, 0) { Text("Добавить уведомление") }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
    // The closing asContent call wraps this lambda the same way as every other field, so all
    // eleven fields have the same Function3 shape.
    Unit
  }.asContent()
}
