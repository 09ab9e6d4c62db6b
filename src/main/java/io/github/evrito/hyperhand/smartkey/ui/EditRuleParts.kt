/*
 * The rows and dialogs the rule editor is built from. Rows draw one line of a card and report taps;
 * dialogs show while their show flag is true and hand every choice back through callbacks, so the
 * draft stays with the caller. Choice lists mark the selected entry with a tick.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.PressType
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.ListPopupColumn
import top.yukonga.miuix.kmp.basic.PopupPositionProvider
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.ChevronForward
import top.yukonga.miuix.kmp.icon.extended.Ok
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.overlay.OverlayListPopup
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 分区标题。 */
@Composable
fun SkSectionTitle(text: String) = SmallTitle(text)

/** 卡片内行间分隔线；start 为左缩进（dp），默认让出行首图标。 */
@Composable
fun SkRowDivider(start: Int = 56) {
    // Draws a half-dp line as a full-width Box filled with the summary colour at 20% alpha. The
    // default inset of 56 clears a row's leading icon, and the dialogs pass 16 to split the key
    // list from the press list.
    Box(
        Modifier.fillMaxWidth().padding(start = start.dp, end = 16.dp).height(0.5.dp)
            .background(MiuixTheme.colorScheme.onSurfaceVariantSummary.copy(alpha = 0.2f)),
    )
}

/** 带图标的可点行，summary 为空时只显示标题。 */
@Composable
fun SkItemRow(icon: ImageVector, title: String, summary: String?, onClick: () -> Unit) {
    // The icon gets no content description and takes the onSurface tint. The summary is passed
    // through unchanged.
    BasicComponent(
        title = title,
        summary = summary,
        startAction = { Icon(icon, null, tint = MiuixTheme.colorScheme.onSurface) },
        onClick = onClick,
    )
}

/** 「添加」行：主色标题。 */
@Composable
fun SkAddRow(text: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 16 dp padding is part of the tap target.
    Text(
        text,
        color = MiuixTheme.colorScheme.primary,
        style = MiuixTheme.textStyles.main,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp),
    )
}

/** 点击标题弹出选项列表，选中项以索引回调。 */
@Composable
fun SkSectionTitleDropdown(title: String, items: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // expanded lives only in this composable and is not saved, so an open popup closes when the
    // activity is recreated.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The whole row, title and chevron together, opens the popup.
        Row(Modifier.clickable { expanded = true }, verticalAlignment = Alignment.CenterVertically) {
            SmallTitle(title)
            Icon(MiuixIcons.ChevronForward, null, tint = MiuixTheme.colorScheme.onSurfaceVariantSummary)
        }
        // The popup is start-aligned, at least 160 dp wide and at most 240 dp tall. A dismiss,
        // such as a tap outside, only clears expanded and reports nothing.
        OverlayListPopup(
            show = expanded,
            alignment = PopupPositionProvider.Align.Start,
            onDismissRequest = { expanded = false },
            maxHeight = 240.dp,
            minWidth = 160.dp,
        ) {
            ListPopupColumn {
                // The popup is closed before the index goes back. A selectedIndex outside the
                // list, such as -1, ticks no entry.
                items.forEachIndexed { i, item ->
                    SkChoiceRow(item, i == selectedIndex) { expanded = false; onSelect(i) }
                }
            }
        }
    }
}

/**
 * The switch shows whatever checked the caller passes. It flips on screen only once
 * onCheckedChange updates that state.
 */
@Composable
fun SkSwitchRow(title: String, summary: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    SwitchPreference(checked = checked, onCheckedChange = onCheckedChange, title = title, summary = summary)
}

/** 右侧显示当前值的箭头行。 */
@Composable
fun SkValueRow(title: String, value: String, summary: String, onClick: () -> Unit) {
    // The current value sits in the end slot in the actions colour, ahead of the arrow.
    ArrowPreference(
        title = title,
        summary = summary,
        endActions = { Text(value, color = MiuixTheme.colorScheme.onSurfaceVariantActions) },
        onClick = onClick,
    )
}

/** 编辑一个触发：换按键、换按法，或删除这一条映射。 */
@Composable
fun SkTriggerDialog(
    show: Boolean,
    mapping: KeyMapping,
    onKeyChange: (KeyType) -> Unit,
    onPressChange: (PressType) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The ticks follow the mapping passed in, so a pick shows only after the caller updates it.
    // Picks leave the dialog open, and onDelete does not hide it; the caller must clear show.
    OverlayDialog(show = show, title = stringResource(R.string.sk_087), onDismissRequest = onDismiss) {
        Column {
            // All KeyType entries are listed in declaration order, and the ticked one matches
            // mapping.key.
            KeyType.values().forEach { k -> SkChoiceRow(k.label, k == mapping.key) { onKeyChange(k) } }
            SkRowDivider(start = 16)
            PressType.values().forEach { p -> SkChoiceRow(p.label, p == mapping.press) { onPressChange(p) } }
            // Close on the left calls onDismiss. Delete on the right uses the error colours.
            SkDialogButtons(stringResource(R.string.sk_close), onDismiss, stringResource(R.string.sk_051), onDelete, danger = true)
        }
    }
}

/**
 * 单选列表。选中即回调 onSelect；确认按钮给了 onConfirm 时执行它（危险色），否则只关闭。
 */
@Composable
fun SkOptionDialog(
    show: Boolean,
    title: String,
    confirmText: String,
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (() -> Unit)? = null,
) {
    // Tapping an option calls onSelect but keeps the dialog open, so the caller decides when it
    // closes.
    OverlayDialog(show = show, title = title, onDismissRequest = onDismiss) {
        Column {
            options.forEachIndexed { i, o -> SkChoiceRow(o, i == selected) { onSelect(i) } }
            // With onConfirm there are two buttons: Close, and confirmText in the error colours,
            // which runs onConfirm.
            if (onConfirm != null) {
                SkDialogButtons(stringResource(R.string.sk_close), onDismiss, confirmText, onConfirm, danger = true)
            } else {
                // Without onConfirm there is a single full-width primary button labelled
                // confirmText, and it only dismisses.
                TextButton(confirmText, onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 12.dp), colors = ButtonDefaults.textButtonColorsPrimary())
            }
        }
    }
}

/** 一个条件的操作：App 类条件可改选应用，也可删除。 */
@Composable
fun SkConditionDialog(
    show: Boolean,
    condition: Condition,
    onEditApps: (() -> Unit)?,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Read here because condition.detail needs a Context to build the summary.
    val ctx = LocalContext.current
    OverlayDialog(
        show = show,
        title = condition.type.label,
        summary = condition.detail(ctx),
        onDismissRequest = onDismiss,
    ) {
        Column {
            // The Edit apps button shows only when the caller passes onEditApps, so the caller
            // chooses which conditions offer it.
            if (onEditApps != null) {
                TextButton(stringResource(R.string.sk_140), onClick = onEditApps, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColorsPrimary())
            }
            // The left button only dismisses, and the right one deletes in the error colours.
            SkDialogButtons(stringResource(R.string.sk_061), onDismiss, stringResource(R.string.sk_051), onDelete, danger = true)
        }
    }
}

/** 新建触发：选好按键与按法后确认。 */
@Composable
fun SkNewTriggerDialog(show: Boolean, onConfirm: (KeyType, PressType) -> Unit, onDismiss: () -> Unit) {
    // remember is keyed on show, so each open or close resets the picks. Pick another key, close
    // and reopen: the key is VOLUME_UP and the press SHORT again.
    var key by remember(show) { mutableStateOf(KeyType.VOLUME_UP) }
    var press by remember(show) { mutableStateOf(PressType.SHORT) }
    OverlayDialog(show = show, title = stringResource(R.string.sk_059), onDismissRequest = onDismiss) {
        Column {
            KeyType.values().forEach { k -> SkChoiceRow(k.label, k == key) { key = k } }
            SkRowDivider(start = 16)
            PressType.values().forEach { p -> SkChoiceRow(p.label, p == press) { press = p } }
            // Both picks go back together in primary colours, since danger stays false. The dialog
            // does not close itself.
            SkDialogButtons(stringResource(R.string.sk_061), onDismiss, stringResource(R.string.sk_141), { onConfirm(key, press) })
        }
    }
}

/** 新建操作：按 key + press 触发，点选即添加。 */
@Composable
fun SkNewActionDialog(show: Boolean, key: KeyType, press: PressType, onSelect: (ActionType) -> Unit, onDismiss: () -> Unit) {
    // The summary formats a string resource with the labels of the key and press the new action
    // fires on.
    OverlayDialog(
        show = show,
        title = stringResource(R.string.sk_099),
        summary = stringResource(R.string.sk_092, key.label, press.label),
        onDismissRequest = onDismiss,
    ) {
        Column {
            // No row is ever ticked because a tap adds that action at once rather than marking a
            // choice.
            ActionType.values().forEach { a -> SkChoiceRow(a.label, false) { onSelect(a) } }
            // The only button is a cancel that dismisses.
            TextButton(stringResource(R.string.sk_061), onClick = onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
        }
    }
}

/** 有未保存修改时返回前的确认。 */
@Composable
fun SkDiscardChangesDialog(show: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Dismissing keeps the user editing; only the right button runs onConfirm.
    OverlayDialog(
        show = show,
        title = stringResource(R.string.sk_discard_title),
        summary = stringResource(R.string.sk_discard_summary),
        onDismissRequest = onDismiss,
    ) {
        SkDialogButtons(stringResource(R.string.sk_061), onDismiss, stringResource(R.string.sk_discard_confirm), onConfirm, danger = true)
    }
}

/**
 * The tick goes in the end slot only when selected, and the whole row is the tap target.
 */
@Composable
private fun SkChoiceRow(text: String, selected: Boolean, onClick: () -> Unit) {
    BasicComponent(
        title = text,
        onClick = onClick,
        endActions = { if (selected) Icon(MiuixIcons.Ok, null, tint = MiuixTheme.colorScheme.primary) },
    )
}

/** 对话框底部两个按钮：左侧关闭，右侧确认（danger 时用错误色）。 */
@Composable
private fun SkDialogButtons(dismissText: String, onDismiss: () -> Unit, confirmText: String, onConfirm: () -> Unit, danger: Boolean = false) {
    // Both buttons take equal width through weight(1f), with 8 dp between them. danger switches
    // the right button to error and onError, and otherwise it uses primary text button colours.
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(dismissText, onClick = onDismiss, modifier = Modifier.weight(1f))
        TextButton(
            confirmText,
            onClick = onConfirm,
            modifier = Modifier.weight(1f),
            colors = if (danger) ButtonDefaults.textButtonColors(color = MiuixTheme.colorScheme.error, textColor = MiuixTheme.colorScheme.onError)
            else ButtonDefaults.textButtonColorsPrimary(),
        )
    }
}
