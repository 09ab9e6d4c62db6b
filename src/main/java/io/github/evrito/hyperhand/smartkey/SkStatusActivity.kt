/*
 * Shows the module status screen, built from the saved rules and from the status detected for
 * their count. Both are recomputed only when resumeTick's value changes.
 */
package io.github.evrito.hyperhand.smartkey

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ModuleStatus
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffold
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffoldContent
import io.github.evrito.hyperhand.smartkey.ui.StatusScreenContent

class SkStatusActivity : SkActivity() {

    @Composable
    override fun Content() {
        // Keyed on resumeTick so the rules reload only on a new tick, not on every recomposition.
        val rules = remember(resumeTick.intValue) { repo.loadRules() }
        val st = remember(resumeTick.intValue) {
            // Uses the same tick key as the rules, so the rule count passed to detect stays in
            // step with the loaded list.
            ModuleStatus.detect(this, rules.size)
        }

        SmartKeyScaffold(
            title = stringResource(R.string.sk_139),
            onBack = { finish() },
        ) { padding, scrollBehavior ->
            SmartKeyScaffoldContent(padding, scrollBehavior) {
                StatusScreenContent(st)
            }
        }
    }
}
