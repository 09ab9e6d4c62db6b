/*
 * Lets the user pick a condition type and hands it back as a JSON string in an activity result. A
 * type that needs no apps finishes at once. For an app-based type, the type is first stored in
 * pendingAppType, then SkAppPickerActivity is launched with the type id, and the package list it
 * returns finishes this screen. pendingAppType must be set before the launch, because the result
 * callback reads it.
 */
package io.github.evrito.hyperhand.smartkey

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import io.github.evrito.hyperhand.smartkey.ui.ConditionTypePickerContent
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffold
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffoldContent

/**
 * Conditions picker: flat list of condition types. Picking a type that needs
 * no apps returns immediately. Picking an app-based type opens
 * SkAppPickerActivity; on return, finishes with the picked packages.
 * The condition is handed back as an activity result only.
 */
class SkConditionPickerActivity : SkActivity() {

    /**
     * Null means no app pick is pending, so any result that arrives is ignored.
     */
    private var pendingAppType: ConditionType? = null

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val appPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val t = pendingAppType ?: return@registerForActivityResult
        // A cancelled or failed app pick leaves this screen open so another type can be chosen.
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val pkgs = res.data?.getStringArrayListExtra(SkAppPickerActivity.RESULT_PACKAGES)
            ?: return@registerForActivityResult
        finishWith(Condition(t, pkgs))
    }

    @Composable
    override fun Content() {
        SmartKeyScaffold(
            title = stringResource(R.string.sk_090),
            onBack = { finish() },
        ) { padding, scrollBehavior ->
            SmartKeyScaffoldContent(padding, scrollBehavior) {
                ConditionTypePickerContent(
                    { type -> finishWith(Condition(type)) },
                    { type ->
                        pendingAppType = type
                        val intent = Intent(this@SkConditionPickerActivity, SkAppPickerActivity::class.java)
                            .putExtra(SkAppPickerActivity.EXTRA_CONDITION_TYPE, type.id)
                        appPicker.launch(intent)
                    },
                )
            }
        }
    }

    private fun finishWith(condition: Condition) {
        // The condition travels only as toJson().toString() under RESULT_CONDITION, so the caller
        // must parse it back.
        val data = Intent().putExtra(RESULT_CONDITION, condition.toJson().toString())
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    companion object {
        const val RESULT_CONDITION = "condition_json"
    }
}
