/*
 * Shows a themed screen of open-source acknowledgements. onCreate hides the action bar, sets the
 * status-bar icon contrast from the night-mode bits, then composes Screen inside MiuixTheme and
 * ProvideSkHaptics. Screen draws an intro card and then one ArrowPreference for each entry of the
 * fixed Projects list. Tapping a row plays a haptic tick and passes that entry's url to
 * openRepository, which launches an ACTION_VIEW intent and shows a short toast if the launch
 * throws. The theme and the system-bar icons both read the same uiMode bits, so they match when
 * the activity is created.
 */
package io.github.evrito.hyperhand.credits

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.ui.CardGap
import io.github.evrito.hyperhand.smartkey.ui.ProvideSkHaptics
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffold
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffoldContent
import io.github.evrito.hyperhand.smartkey.ui.rememberSkHaptics
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.theme.darkColorScheme
import top.yukonga.miuix.kmp.theme.lightColorScheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/**
 * Open-source acknowledgements.
 */
class CreditsActivity : ComponentActivity() {
    /**
     * Each Project holds a link and two string resource ids. The ids are resolved with
     * stringResource during composition, so the text follows the current locale and configuration.
     */
    private class Project(
        val url: String,
        @param:StringRes val titleRes: Int,
        @param:StringRes val summaryRes: Int,
    )

    private companion object {
        /**
         * Rows appear in the same order as this list. A new entry needs a url plus a title and a
         * summary string resource.
         */
        val Projects =
            listOf(
                Project("https://github.com/compose-miuix-ui/miuix", R.string.cr_miuix_title, R.string.cr_miuix_summary),
                Project(
                    "https://github.com/Kyant0/AndroidLiquidGlass",
                    R.string.cr_liquidglass_title,
                    R.string.cr_liquidglass_summary,
                ),
                Project(
                    "https://github.com/evriTo/LiquidDemo",
                    R.string.cr_liquiddemo_title,
                    R.string.cr_liquiddemo_summary,
                ),
                Project("https://github.com/Mercury000/SonyPods", R.string.cr_sonypods_title, R.string.cr_sonypods_summary),
                Project("https://github.com/tiann/KernelSU", R.string.cr_kernelsu_title, R.string.cr_kernelsu_summary),
                Project("https://github.com/libxposed/api", R.string.cr_libxposed_title, R.string.cr_libxposed_summary),
            )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionBar?.hide()
        applySystemBarIcons()
        setContent {
            // The mask keeps only the night bits of uiMode, so UI_MODE_NIGHT_YES selects
            // darkColorScheme and anything else selects lightColorScheme. remember computes this
            // once and keeps it for the life of the composition.
            val isDark = remember { (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES }
            MiuixTheme(
                colors = if (isDark) darkColorScheme() else lightColorScheme(),
            ) {
                // Screen calls rememberSkHaptics, so it is placed inside ProvideSkHaptics.
                ProvideSkHaptics { Screen() }
            }
        }
    }

    @Composable
    private fun Screen() {
        val context = LocalContext.current
        val haptics = rememberSkHaptics()
        // The onBack lambda is remembered with the activity as its key, so recomposition reuses
        // the same instance. Going back simply finishes the activity.
        SmartKeyScaffold(
            title = stringResource(R.string.cr_title),
            contentDescription = stringResource(R.string.cr_title),
            subtitle = "",
            onBack = remember(this@CreditsActivity) { { finish() } },
        ) { padding, topAppBarScrollBehavior ->
            SmartKeyScaffoldContent(padding, topAppBarScrollBehavior) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    pressFeedbackType = PressFeedbackType.None,
                ) {
                    Text(
                        text = stringResource(R.string.cr_intro),
                        style = MiuixTheme.textStyles.body2,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    )
                }
                CardGap()
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    pressFeedbackType = PressFeedbackType.None,
                ) {
                    // All projects share one card. Each row's click lambda is remembered with its
                    // project among the keys, so every row keeps its own lambda across
                    // recompositions.
                    Projects.forEach { project ->
                        ArrowPreference(
                            title = stringResource(project.titleRes),
                            summary = stringResource(project.summaryRes),
                            onClick =
                                remember(haptics, this@CreditsActivity, context, project) {
                                    {
                                        // The tick runs before the launch, so the feedback plays
                                        // even when no app can open the link.
                                        haptics.tick()
                                        openRepository(context, project.url)
                                    }
                                },
                        )
                    }
                }
            }
        }
    }

    private fun openRepository(
        context: Context,
        url: String,
    ) {
        // runCatching catches any exception thrown by startActivity, such as
        // ActivityNotFoundException when nothing handles the view intent. In that case it shows
        // cr_no_browser instead of crashing.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { Toast.makeText(context, R.string.cr_no_browser, Toast.LENGTH_SHORT).show() }
    }

    private fun applySystemBarIcons() {
        val isDark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // systemUiVisibility is deprecated, which is why the warning is suppressed. Only the
        // light-status-bar bit is changed, so every other visibility flag is kept.
        @Suppress("DEPRECATION")
        window.decorView.apply {
            systemUiVisibility =
                if (isDark) {
                    // In dark mode the light-status-bar flag is cleared, so the icons draw light.
                    // In light mode the flag is set, so the icons draw dark.
                    systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                } else {
                    systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
        }
    }
}
