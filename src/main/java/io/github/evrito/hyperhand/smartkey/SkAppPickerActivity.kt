/*
 * Lets the user choose a set of app packages on a separate screen and hands the final set back to
 * the caller. The launch intent supplies the starting selection and the pin flag in onCreateState.
 * Content shows AppPickerScreen, which reads the shared selected state, and each toggle replaces
 * that state. Only the bottom button returns a result.
 */
package io.github.evrito.hyperhand.smartkey

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.ui.AppPickerScreen
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffold
import io.github.evrito.hyperhand.smartkey.ui.rememberSkHaptics
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/**
 * 独立 activity：返回时通过 [RESULT_PACKAGES] 把选中包名列表塞到
 * result data。[RESULT_PACKAGES] 仅在 RESULT_OK（用户点"完成"）时被填充；
 * 返回箭头 / 物理返回键走 RESULT_CANCELED，data 为空。
 */
class SkAppPickerActivity : SkActivity() {

    /** EXTRA_SELECTED packages 进来、用户改完回吐给 caller。 */
    private val selected = mutableStateOf<Set<String>>(emptySet())

    override fun onCreateState(savedInstanceState: Bundle?) {
        // A selection saved across recreation wins over the launch extra. If both are missing, the
        // selection starts empty. A package that appears twice in the incoming list is kept only
        // once after toSet.
        selected.value = (savedInstanceState?.getStringArrayList(EXTRA_SELECTED)
            ?: intent.getStringArrayListExtra(EXTRA_SELECTED))?.toSet() ?: emptySet()
        // This is false when the caller does not pass the flag. AppPickerScreen receives the value
        // and does not change it.
        pinSelected = intent.getBooleanExtra(EXTRA_PIN_SELECTED, false)
    }

    /** 是否把已选中 app 钉到列表顶部。 */
    private var pinSelected: Boolean = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(EXTRA_SELECTED, ArrayList(selected.value))
    }

    @Composable
    override fun Content() {
        // The same haptics object is reused across recompositions. Only the done button uses it,
        // calling clickPrimary.
        val haptics = rememberSkHaptics()
        // The toggle below removes a package that is already selected and adds one that is not. It
        // always assigns a new Set, so the state change is seen and the list redraws.
        SmartKeyScaffold(
            title = stringResource(R.string.sk_140),
            onBack = { finish() },
            bottomBar = {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    pressFeedbackType = PressFeedbackType.None,
                ) {
                    // The current set is copied into a new ArrayList because
                    // putStringArrayListExtra accepts only ArrayList. The list order follows the
                    // set's iteration order.
                    Button(
                        onClick = {
                            haptics.clickPrimary()
                            val intent = Intent().putStringArrayListExtra(
                                RESULT_PACKAGES, ArrayList(selected.value),
                            )
                            setResult(RESULT_OK, intent)
                            finish()
                        },
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        colors = ButtonDefaults.buttonColorsPrimary(),
                    ) { Text(stringResource(R.string.sk_141), color = MiuixTheme.colorScheme.onPrimary) }
                }
            },
        ) { padding, scrollBehavior ->
            AppPickerScreen(
                selected = selected.value,
                onToggle = { pkg ->
                    selected.value = if (pkg in selected.value) selected.value - pkg
                    else selected.value + pkg
                },
                padding = padding,
                scrollBehavior = scrollBehavior,
                pinSelected = pinSelected,
            )
        }
    }

    companion object {
        const val EXTRA_SELECTED = "selected_packages"
        const val EXTRA_CONDITION_TYPE = "condition_type"
        /** Boolean:true → 已选中 app 排到列表顶部。 */
        const val EXTRA_PIN_SELECTED = "pin_selected"
        /**
         * The caller reads the chosen packages under this key as a string ArrayList.
         */
        const val RESULT_PACKAGES = "packages"
    }
}
