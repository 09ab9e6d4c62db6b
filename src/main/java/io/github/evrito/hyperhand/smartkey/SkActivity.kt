/*
 * Base of the smart-key activities. onCreate lets the subclass restore its state in onCreateState,
 * then composes its Content inside MiuixTheme and ProvideSkHaptics, with the colour scheme picked
 * from the night-mode bits as CreditsActivity does. Every resume bumps resumeTick, so screens that
 * key their loads on it read the rules again after a child activity closes.
 */
package io.github.evrito.hyperhand.smartkey

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import io.github.evrito.hyperhand.smartkey.ui.ProvideSkHaptics
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme

abstract class SkActivity : ComponentActivity() {

    /** 规则仓库，按 application context 创建一次。 */
    val repo: RuleRepository by lazy { RuleRepository(applicationContext) }

    /** 每次 onResume 加一。 */
    val resumeTick: MutableIntState = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        onCreateState(savedInstanceState)
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        setContent {
            MiuixTheme(colors = if (isDark) darkColorScheme() else lightColorScheme()) {
                ProvideSkHaptics { Content() }
            }
        }
    }

    /** Runs before the first composition; savedInstanceState is null on a fresh start. */
    open fun onCreateState(savedInstanceState: Bundle?) {}

    @Composable
    abstract fun Content()

    override fun onResume() {
        super.onResume()
        resumeTick.intValue += 1
    }

    /** A null id opens the editor on a new rule. */
    fun openEditRule(ruleId: String?) {
        val intent = Intent(this, SkEditRuleActivity::class.java)
        if (ruleId != null) intent.putExtra(SkEditRuleActivity.EXTRA_RULE_ID, ruleId)
        startActivity(intent)
    }

    fun openStatus() {
        startActivity(Intent(this, SkStatusActivity::class.java))
    }
}
