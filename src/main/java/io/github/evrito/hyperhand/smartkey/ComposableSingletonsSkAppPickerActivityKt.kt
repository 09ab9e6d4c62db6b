/*
 * Holds one composable lambda that captures nothing and draws the confirm label in the theme's
 * on-primary colour for a Row-scoped slot. Because it is built once, every composition reuses the
 * same instance instead of allocating a new one.
 */
package io.github.evrito.hyperhand.smartkey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

import io.github.evrito.hyperhand.glass.dialogs.S

import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

public object `ComposableSingletons$SkAppPickerActivityKt` {
  /**
   * The number passed here is the group key, and the trace call below uses the same key.
   */
  internal val `lambda$2090505826`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(
          2090505826,
          false,
      ) { it: RowScope, `$composer`: Composer, `$changed`: Int ->
          sourceInformation(`$composer`, "C84@3116L11,84@3086L52:SkAppPickerActivity.kt#9opbnv")
          // Infix and binds tighter than !=, so ($changed and 0x11) is compared with 16. For
          // example, 0x10 gives 16 and lets shouldExecute skip the body, while 0x11 gives 17 and
          // makes it run.
          if (`$composer`.shouldExecute(`$changed` and 0x11 != 16, `$changed` and 1)) {
              if (isTraceInProgress()) {
                  traceEventStart(
                      2090505826,
                      `$changed`,
                      -1,
                      "io.github.evrito.hyperhand.smartkey.ComposableSingletons${'$'}SkAppPickerActivityKt.lambda${'$'}2090505826.<anonymous> (SkAppPickerActivity.kt:84)",
                  )
              }
              Text(
                  S.confirm,
                  color = MiuixTheme.colorScheme.onPrimary,
              )
              if (isTraceInProgress()) {
                  traceEventEnd()
              }
          } else {
              // Skipping must still close the group opened for this lambda, so the composer's slot
              // position stays consistent.
              `$composer`.skipToGroupEnd()
          }
      } as Function3<RowScope, Composer, Int, Unit>
}
