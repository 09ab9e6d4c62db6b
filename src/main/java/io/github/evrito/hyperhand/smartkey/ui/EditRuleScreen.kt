/*
 * Renders an editor for a draft Rule kept in a MutableState that the caller owns, and every edit
 * writes a modified copy back into draft.value. Trigger, action and condition menus are stored as
 * an index into the draft's lists, with -1 meaning closed, and each dialog looks up its item with
 * getOrNull. The parent is told after every composition whether any dialog is open. Adding
 * conditions and picking apps for a condition are passed to the caller through callbacks, and
 * updateMapping edits a mapping in place only when its index still exists.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.Logic
import io.github.evrito.hyperhand.smartkey.data.PressType
import io.github.evrito.hyperhand.smartkey.data.Rule
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Close
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.utils.PressFeedbackType

@Composable
fun ColumnScope.EditRuleScreenContent(
    draft: MutableState<Rule>,
    onAddCondition: () -> Unit,
    onPickApps: (conditionIndex: Int) -> Unit,
    onOverlayOpenChange: (Boolean) -> Unit = {}
) {
    // Haptic feedback is used only by the clear button below.
    val haptics = rememberSkHaptics()
    val ctx = LocalContext.current
    // These three hold list indexes, not flags: showSelectMenu and showActionMenu both index
    // draft.value.mappings, showConditionMenu indexes draft.value.conditions, and -1 keeps the
    // matching dialog hidden.
    var showSelectMenu by remember { mutableStateOf(-1) }
    var showActionMenu by remember { mutableStateOf(-1) }
    var showConditionMenu by remember { mutableStateOf(-1) }
    var showPriority by remember { mutableStateOf(false) }
    var showNewTrigger by remember { mutableStateOf(false) }
    var showNewAction by remember { mutableStateOf(false) }

    // 任一覆盖对话框打开时通知父级
    val anyOverlay = showSelectMenu >= 0 || showActionMenu >= 0 || showConditionMenu >= 0 ||
        showPriority || showNewTrigger || showNewAction
    // SideEffect runs after every successful composition, so the parent receives the current flag
    // on each recomposition, not only when it changes.
    SideEffect { onOverlayOpenChange(anyOverlay) }

    Card(modifier = Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 10.dp, end = 8.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                SkPlainTextField(
                    value = draft.value.name, placeholder = stringResource(R.string.sk_084),
                    textStyle = MiuixTheme.textStyles.main, textColor = MiuixTheme.colorScheme.onSurface,
                    onValueChange = { draft.value = draft.value.copy(name = it) },
                )
                Spacer(Modifier.height(2.dp))
                SkPlainTextField(
                    value = draft.value.description, placeholder = stringResource(R.string.sk_085),
                    textStyle = MiuixTheme.textStyles.footnote1, textColor = MiuixTheme.colorScheme.onSurfaceSecondary,
                    onValueChange = { draft.value = draft.value.copy(description = it) },
                )
            }
            // 一键清除名称+描述（仅任一非空时显示）
            if (draft.value.name.isNotEmpty() || draft.value.description.isNotEmpty()) {
                Spacer(Modifier.size(8.dp))
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .background(
                            color = MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.14f),
                            shape = CircleShape,
                        )
                        .clickable {
                            haptics.click()
                            // Both fields are cleared in a single copy, so the state is written
                            // once and the button disappears on the next composition.
                            draft.value = draft.value.copy(name = "", description = "")
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = MiuixIcons.Close,
                        contentDescription = stringResource(R.string.sk_086),
                        modifier = Modifier.size(12.dp),
                        tint = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    )
                }
            }
        }
    }
    CardGap()

    SkSectionTitle(stringResource(R.string.sk_087))
    Card(modifier = Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
        // One row per mapping shows its key and press type, and tapping a row stores that row's
        // index to open the trigger dialog.
        draft.value.mappings.forEachIndexed { i, m ->
            if (i > 0) SkRowDivider()
            SkItemRow(m.key.icon, stringResource(R.string.sk_088, m.key.label, m.press.label), m.pressDetail()) { showSelectMenu = i }
        }
        // The divider above the add row is drawn only when rows exist, so an empty list shows the
        // add row alone.
        if (draft.value.mappings.isNotEmpty()) SkRowDivider()
        SkAddRow(stringResource(R.string.sk_059)) { showNewTrigger = true }
    }
    CardGap()

    // Dropdown index 0 means AND and any other index means OR; any logic other than AND is shown
    // as the second entry.
    SkSectionTitleDropdown(stringResource(R.string.sk_089, draft.value.logic.shortLabel), listOf(Logic.AND.shortLabel, Logic.OR.shortLabel), if (draft.value.logic == Logic.AND) 0 else 1) { i -> draft.value = draft.value.copy(logic = if (i == 0) Logic.AND else Logic.OR) }
    Card(modifier = Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
        draft.value.conditions.forEachIndexed { i, c ->
            if (i > 0) SkRowDivider()
            SkItemRow(c.type.icon, c.type.label, c.detail(ctx)) { showConditionMenu = i }
        }
        if (draft.value.conditions.isNotEmpty()) SkRowDivider()
        // This screen does not create conditions; the caller's onAddCondition is passed through
        // unchanged.
        SkAddRow(stringResource(R.string.sk_090), onAddCondition)
    }
    CardGap()

    SkSectionTitle(stringResource(R.string.sk_091))
    Card(modifier = Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
        // This loops over the same mappings list as the trigger section. Row i here and row i
        // there are therefore one KeyMapping, and deleting it from either dialog removes both its
        // trigger and its action.
        draft.value.mappings.forEachIndexed { i, m ->
            if (i > 0) SkRowDivider()
            SkItemRow(m.action.icon, m.action.label, stringResource(R.string.sk_092, m.key.label, m.press.label)) { showActionMenu = i }
        }
        if (draft.value.mappings.isNotEmpty()) SkRowDivider()
        SkAddRow(stringResource(R.string.sk_063)) { showNewAction = true }
    }
    CardGap()

    SkSectionTitle(stringResource(R.string.sk_093))
    Card(modifier = Modifier.fillMaxWidth(), pressFeedbackType = PressFeedbackType.None) {
        SkSwitchRow(
            stringResource(R.string.sk_094),
            if (draft.value.enabled) stringResource(R.string.sk_095) else stringResource(R.string.sk_096),
            draft.value.enabled,
        ) { draft.value = draft.value.copy(enabled = it) }
        SkRowDivider(start = 16)
        // Tapping the priority row only opens the picker at the end of this function.
        SkValueRow(stringResource(R.string.sk_097), draft.value.priority.toString(), stringResource(R.string.sk_098)) { showPriority = true }
    }

    // ── 弹窗 ──
    val selM = draft.value.mappings.getOrNull(showSelectMenu)
    // When showSelectMenu is -1, getOrNull returns null and the dialog stays hidden; the VOLUME_UP
    // fallback only fills the required mapping argument. onDelete copies the index before
    // resetting the state, because reading showSelectMenu after the reset would give -1.
    SkTriggerDialog(
        show = selM != null, mapping = selM ?: KeyMapping(KeyType.VOLUME_UP),
        onKeyChange = { k -> updateMapping(draft, showSelectMenu) { it.copy(key = k) } },
        onPressChange = { p -> updateMapping(draft, showSelectMenu) { it.copy(press = p) } },
        onDelete = { val i = showSelectMenu; showSelectMenu = -1; if (i >= 0) draft.value = draft.value.copy(mappings = draft.value.mappings.filterIndexed { idx, _ -> idx != i }) },
        onDismiss = { showSelectMenu = -1 },
    )

    val actM = draft.value.mappings.getOrNull(showActionMenu)
    // indexOf gives -1 for an action that is not in ActionType.values(), and coerceAtLeast(0)
    // turns that into the first option. Choosing an option changes the mapping at once, and
    // onConfirm removes that mapping from the list in the same way as the trigger delete.
    SkOptionDialog(show = actM != null, title = stringResource(R.string.sk_099),
        confirmText = stringResource(R.string.sk_100),
        options = ActionType.values().map { it.label },
        selected = ActionType.values().indexOf(actM?.action ?: ActionType.PASS_THROUGH).coerceAtLeast(0),
        onSelect = { i -> updateMapping(draft, showActionMenu) { it.copy(action = ActionType.values()[i]) } },
        onDismiss = { showActionMenu = -1 },
        onConfirm = { val i = showActionMenu; showActionMenu = -1; if (i >= 0) draft.value = draft.value.copy(mappings = draft.value.mappings.filterIndexed { idx, _ -> idx != i }) })

    val selC = draft.value.conditions.getOrNull(showConditionMenu)
    // An edit-apps callback exists only for condition types in appConditionTypes; other conditions
    // give the dialog null. The index is captured and the menu closed before onPickApps receives
    // it.
    val onEditApps: (() -> Unit)? = if (selC != null && selC.type in appConditionTypes) {
        { val i = showConditionMenu; showConditionMenu = -1; onPickApps(i) }
    } else null
    // Condition(SCREEN_ON) is only a placeholder argument used while no condition is selected and
    // the dialog is hidden.
    SkConditionDialog(show = selC != null, condition = selC ?: Condition(ConditionType.SCREEN_ON),
        onEditApps = onEditApps,
        onDelete = {
            val i = showConditionMenu; showConditionMenu = -1; if (i >= 0) draft.value = draft.value.copy(conditions = draft.value.conditions.filterIndexed { idx, _ -> idx != i })
        },
        onDismiss = { showConditionMenu = -1 })

    // A confirmed trigger is appended as a new KeyMapping with the constructor's default action,
    // so it shows up last in both the trigger and action sections.
    SkNewTriggerDialog(showNewTrigger, onConfirm = { key, press -> draft.value = draft.value.copy(mappings = draft.value.mappings + KeyMapping(key, press)); showNewTrigger = false }, onDismiss = { showNewTrigger = false })
    val lastM = draft.value.mappings.lastOrNull()
    // A new action does not change an existing mapping; it appends a new one that reuses the last
    // mapping's key and press, or VOLUME_UP and SHORT when the list is empty. For example,
    // [VOLUME_UP/SHORT/A] plus action B becomes [VOLUME_UP/SHORT/A, VOLUME_UP/SHORT/B].
    SkNewActionDialog(showNewAction, lastM?.key ?: KeyType.VOLUME_UP, lastM?.press ?: PressType.SHORT, onSelect = { action -> draft.value = draft.value.copy(mappings = draft.value.mappings + KeyMapping(lastM?.key ?: KeyType.VOLUME_UP, lastM?.press ?: PressType.SHORT, action)); showNewAction = false }, onDismiss = { showNewAction = false })

    // Options are the priorities 0 through 10, so option index i is stored directly as priority i.
    // A stored value outside that range is only shown clamped, so 15 shows as 10 and -3 as 0 until
    // another value is picked. No confirm handler is passed, so the selection is written
    // immediately.
    SkOptionDialog(show = showPriority, title = stringResource(R.string.sk_101),
        confirmText = stringResource(R.string.sk_102),
        options = (0..10).map { stringResource(R.string.sk_103, it) },
        selected = draft.value.priority.coerceIn(0, 10), onSelect = { i -> draft.value = draft.value.copy(priority = i) }, onDismiss = { showPriority = false })
}

/**
 * A single-line text field whose text is held by the caller: it shows value and reports edits
 * through onValueChange, with the placeholder drawn only while value is empty.
 */
@Composable
private fun SkPlainTextField(
    value: String,
    placeholder: String,
    textStyle: TextStyle,
    textColor: Color,
    onValueChange: (String) -> Unit,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = textStyle.copy(color = textColor),
        singleLine = true,
        cursorBrush = SolidColor(MiuixTheme.colorScheme.primary),
        decorationBox = { innerTextField ->
            Box {
                // 内容为空时显示占位文字
                if (value.isEmpty()) {
                    // The placeholder is a child of the same Box as the input and is drawn first,
                    // so the input appears on top of it in the same position.
                    Text(
                        text = placeholder,
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        style = textStyle,
                    )
                }
                // BasicTextField shows no editable text unless its decorationBox calls
                // innerTextField.
                innerTextField()
            }
        },
    )
}

// 仅当索引处存在映射时才替换该映射
private fun updateMapping(draft: MutableState<Rule>, index: Int, transform: (KeyMapping) -> KeyMapping) {
    // A negative index means no menu is open, so nothing changes.
    if (index < 0) return
    val rule = draft.value
    // The index may no longer exist if the list got shorter after it was stored; in that case the
    // draft stays as it is.
    if (rule.mappings.getOrNull(index) == null) return
    // mapIndexed builds a new list and copy builds a new Rule, so the state sees a new value. With
    // three mappings and index 1, only the middle one is passed to transform.
    draft.value = rule.copy(mappings = rule.mappings.mapIndexed { i, m -> if (i == index) transform(m) else m })
}
