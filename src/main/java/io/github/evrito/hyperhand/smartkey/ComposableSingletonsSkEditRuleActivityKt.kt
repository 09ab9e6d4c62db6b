/*
 * Holds a single shared composable lambda that renders the save label in on-primary colour inside
 * a Row-scoped slot of the rule editor. It captures nothing, so it is created once and reused.
 */
package io.github.evrito.hyperhand.smartkey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

public object `ComposableSingletons$SkEditRuleActivityKt` {
  internal val `lambda$-1599568103`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          -1599568103,
          false,
      ) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
          sourceInformation(`$composer`, "C151@6455L11,149@6361L142:SkEditRuleActivity.kt#9opbnv")
          // The body runs unless the masked flags equal exactly 16 and the composer allows
          // skipping. A $changed with its low bit set gives 17, so the body always runs then.
          if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
              // Trace markers are emitted only while a trace is being recorded, and the end call
              // below pairs with this start.
              if (isTraceInProgress()) {
                  traceEventStart(
                      -1599568103,
                      `$changed`,
                      -1,
                      "io.github.evrito.hyperhand.smartkey.ComposableSingletons${'$'}SkEditRuleActivityKt.lambda${'$'}-1599568103.<anonymous> (SkEditRuleActivity.kt:149)",
                  )
              }
              // This label is a literal rather than an entry of S, so edits to S do not reach it.
              Text(
                  "保存",
                  color = MiuixTheme.colorScheme.onPrimary,
              )
              if (isTraceInProgress()) {
                  traceEventEnd()
              }
          } else {
              `$composer`.skipToGroupEnd()
          }
      } as Function3<RowScope, Composer, Int, Unit>
}
