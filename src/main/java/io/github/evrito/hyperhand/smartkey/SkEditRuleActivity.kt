/*
 * Edits one smart-key rule that is held as a Compose state draft. The draft is chosen in
 * onCreateState before Content reads it: a copy from saved state, else the stored rule with the
 * given id, else a blank rule. Content compares the draft's JSON with a baseline to decide whether
 * back needs a discard prompt. Two result launchers patch the draft in place, and the app launcher
 * depends on pendingAppIndex being set just before launch. Save writes through the repository on a
 * worker thread and finishes on the UI thread.
 */
package io.github.evrito.hyperhand.smartkey

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.Rule
import io.github.evrito.hyperhand.smartkey.ui.EditRuleScreenContent
import io.github.evrito.hyperhand.smartkey.ui.SkDiscardChangesDialog
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffold
import io.github.evrito.hyperhand.smartkey.ui.SmartKeyScaffoldContent
import io.github.evrito.hyperhand.smartkey.ui.rememberSkHaptics
import org.json.JSONObject
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.theme.MiuixTheme

// The rule editor. Condition and app selection run as separate Activities launched
// for a result.
//
// The draft is held here (not by the child) so sub-selector round-trips don't lose it,
// and so it survives activity recreation via saved instance state. Save persists + exits;
// Discard exits without persisting.
class SkEditRuleActivity : SkActivity() {
    /**
     * Assigned only in onCreateState, and every reader here dereferences it directly, so
     * onCreateState must run before Content draws or any picker result is delivered.
     */
    private lateinit var draftState: MutableState<Rule>
    /**
     * Set to true once a save starts and never reset here, so taps after the first are ignored
     * until the activity finishes.
     */
    private val saving = mutableStateOf(false)

    // Snapshot of the draft as it looked when the screen state was created. The dirty
    // check compares the current draft against this baseline.
    private var baselineJson = ""

    // -1 when no app pick is in flight. Persisted in saved state so recreation during a
    // sub-selector round-trip doesn't lose the target condition.
    private var pendingAppIndex = -1

    /**
     * On RESULT_OK with a "condition_json" extra that parses to a Condition, the condition is
     * appended to the end of the list. A cancel, a missing extra or a null parse leaves the draft
     * unchanged.
     */
    private val conditionPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val json = result.data?.getStringExtra(SkConditionPickerActivity.RESULT_CONDITION) ?: return@registerForActivityResult
            val condition = Condition.fromJson(JSONObject(json)) ?: return@registerForActivityResult
            draftState.value = draftState.value.copy(conditions = draftState.value.conditions + condition)
        }
    }

    /**
     * The index is read and cleared before the result is checked, so a cancelled pick also resets
     * it to -1. Only the targeted condition's packages are replaced: with index 1 in a
     * three-condition list, conditions[1] is rewritten and 0 and 2 are kept. If that index no
     * longer exists, the result is dropped.
     */
    private val appPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val idx = pendingAppIndex
        pendingAppIndex = -1
        if (idx < 0 || result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val packages = result.data?.getStringArrayListExtra(SkAppPickerActivity.RESULT_PACKAGES) ?: return@registerForActivityResult
        val current = draftState.value
        if (current.conditions.getOrNull(idx) == null) return@registerForActivityResult
        draftState.value = current.copy(
            conditions = current.conditions.mapIndexed { i, c -> if (i == idx) c.copy(packages = packages) else c },
        )
    }

    override fun onCreateState(savedInstanceState: Bundle?) {
        // This is restored first so that a result delivered after recreation still reaches the
        // right condition.
        pendingAppIndex = savedInstanceState?.getInt(STATE_PENDING_INDEX, -1) ?: -1
        // A saved string that fails to parse becomes null through runCatching and falls through to
        // the repository load.
        val draft = savedInstanceState?.getString(STATE_DRAFT)?.let { json ->
            runCatching { Rule.fromJson(JSONObject(json)) }.getOrNull()
        }
        // Priority: a draft restored from saved state wins (preserves unsaved edits across
        // rotation/process death), otherwise load the rule being edited from the repo, or
        // fall back to a brand-new blank rule.
        val initial = draft ?: loadInitialDraft() ?: Rule(id = repo.newId(), name = "", enabled = true)
        draftState = mutableStateOf(initial)
        // The baseline is taken from whichever initial draft was chosen, so isDirty stays false
        // until the draft changes after this point.
        baselineJson = draftState.value.toJson().toString()
    }

    private fun loadInitialDraft(): Rule? {
        // With no id this returns null, and an id that matches no stored rule also returns null,
        // so both cases get a blank rule with a fresh id.
        val ruleId = intent.getStringExtra(EXTRA_RULE_ID) ?: return null
        return repo.loadRules().firstOrNull { it.id == ruleId }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard keeps the lateinit read from throwing if state is saved before onCreateState
        // has assigned the draft.
        if (::draftState.isInitialized) {
            outState.putString(STATE_DRAFT, draftState.value.toJson().toString())
        }
        // This is always written, so -1 also survives a round trip.
        outState.putInt(STATE_PENDING_INDEX, pendingAppIndex)
    }

    @Composable
    override fun Content() {
        // isNew depends only on the intent extra, so an id whose rule was not found still gets the
        // edit title.
        val isNew = intent.getStringExtra(EXTRA_RULE_ID) == null
        val topBarTitleRes = if (isNew) R.string.sk_072 else R.string.sk_136
        val topBarTitle = stringResource(topBarTitleRes)
        val haptics = rememberSkHaptics()

        // Toggled by the editor content; hides the Save button in the bottom bar.
        val hideSaveButton = remember { mutableStateOf(false) }

        var showDiscardDialog by remember { mutableStateOf(false) }
        // The draft is serialised on every recomposition. Reading draftState.value here means any
        // edit recomposes, so adding a condition makes the JSON differ and isDirty becomes true.
        val isDirty = draftState.value.toJson().toString() != baselineJson
        // Keyed on isDirty so the lambda captures the current value rather than the first one.
        val handleBack: () -> Unit = remember(isDirty) {
            {
                if (isDirty) showDiscardDialog = true else finish()
            }
        }
        // The handler is disabled while the dialog is showing, so a back press cannot reopen it.
        BackHandler(enabled = !showDiscardDialog, onBack = handleBack)

        SmartKeyScaffold(
            title = topBarTitle,
            collapsedTitle = topBarTitle,
            onBack = handleBack,
            bottomBar = {
                Box(
                    modifier = Modifier.fillMaxWidth().height(76.dp).padding(horizontal = 16.dp, vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    if (!hideSaveButton.value) {
                        Button(
                            onClick = {
                                if (saving.value) return@Button
                                haptics.clickPrimary()
                                val rule = draftState.value.let { draft ->
                                    if (draft.name.isBlank()) draft.copy(name = getString(R.string.sk_137)) else draft
                                }
                                saving.value = true
                                Thread {
                                    repo.upsert(rule)
                                    runOnUiThread { finish() }
                                }.start()
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                            colors = ButtonDefaults.buttonColorsPrimary(),
                        ) { Text(stringResource(R.string.sk_138), color = MiuixTheme.colorScheme.onPrimary) }
                    }
                }
            },
        ) { paddingValues, scrollBehavior ->
            SmartKeyScaffoldContent(paddingValues, scrollBehavior) {
                // Confirming closes the screen without saving; dismissing only hides the dialog.
                SkDiscardChangesDialog(
                    show = showDiscardDialog,
                    onDismiss = { showDiscardDialog = false },
                    onConfirm = {
                        showDiscardDialog = false
                        finish()
                    },
                )
                // The MutableState itself is passed in, so edits made on screen write draftState
                // directly and feed isDirty.
                EditRuleScreenContent(
                    draft = draftState,
                    onAddCondition = {
                        conditionPicker.launch(Intent(this@SkEditRuleActivity, SkConditionPickerActivity::class.java))
                    },
                    onPickApps = { index ->
                        val existing = draftState.value.conditions.getOrNull(index) ?: return@EditRuleScreenContent
                        pendingAppIndex = index
                        appPicker.launch(
                            Intent(this@SkEditRuleActivity, SkAppPickerActivity::class.java)
                                .putExtra(SkAppPickerActivity.EXTRA_CONDITION_TYPE, existing.type.id)
                                .putStringArrayListExtra(
                                    SkAppPickerActivity.EXTRA_SELECTED,
                                    ArrayList(existing.packages),
                                )
                                .putExtra(SkAppPickerActivity.EXTRA_PIN_SELECTED, true),
                        )
                    },
                    onOverlayOpenChange = { hideSaveButton.value = it },
                )
            }
        }
    }

    /**
     * EXTRA_RULE_ID is public so that callers can pass the id of the rule to edit. The two STATE
     * keys are used only in the saved-state bundle.
     */
    companion object {
        const val EXTRA_RULE_ID = "rule_id"
        private const val STATE_DRAFT = "draft_json"
        private const val STATE_PENDING_INDEX = "pending_app_index"
    }
}
