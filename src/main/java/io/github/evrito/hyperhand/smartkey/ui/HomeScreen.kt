/*
 * Renders the home screen of the key-rule app: a master switch, a conflict warning card, the rule
 * list, a version footer with a hidden tap gesture, and a delete confirmation dialog. All data
 * changes go out through the callback parameters, and the screen itself keeps only transient UI
 * state. A long press on a row stores that rule in menuRule, which opens the row's popup. Choosing
 * delete moves the rule into dialogRule, and only confirming the dialog calls onDeleteRule.
 * SmartKeyScaffoldContent wraps the content in a scrolling column that is always slightly taller
 * than the viewport, so nested scrolling reaches scrollBehavior even when the list is short.
 */
package io.github.evrito.hyperhand.smartkey.ui

import android.os.SystemClock
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.Rule
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import top.yukonga.miuix.kmp.basic.BasicComponent
import top.yukonga.miuix.kmp.basic.Button
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.ListPopupColumn
import top.yukonga.miuix.kmp.basic.PopupPositionProvider
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Switch
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.overlay.OverlayDialog
import top.yukonga.miuix.kmp.overlay.OverlayListPopup
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.SwitchPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * Extra height added beyond the viewport so the content can always scroll at least this far.
 */
private val OVERSCROLL_ROOM = 12.dp

@Composable
fun HomeScreen(
    repo: RuleRepository,
    rules: List<Rule>,
    masterEnabled: Boolean,
    onMasterChange: (Boolean) -> Unit,
    onNewRule: () -> Unit,
    onEditRule: (String) -> Unit,
    onToggleRule: (String, Boolean) -> Unit,
    onDeleteRule: (String) -> Unit,
    onDuplicateRule: (String) -> Unit,
    onOpenStatus: () -> Unit,
    version: String,
    padding: PaddingValues,
    scrollBehavior: ScrollBehavior,
) {
    // The remember key only decides when to rerun; the conflicts come from repo.detectConflicts(),
    // not from the rules parameter, and are recomputed whenever a new rules list arrives.
    val conflicts = remember(rules) { repo.detectConflicts() }
    val ctx = LocalContext.current
    val haptics = rememberSkHaptics()
    // Together with lastTapTime, counts quick consecutive taps on the version text.
    var tapCount by remember { mutableIntStateOf(0) }
    var lastTapTime by remember { mutableLongStateOf(0L) }
    // Rule whose long-press popup is open, or null. Each row compares ids against it, so at most
    // one popup shows at a time.
    var menuRule by remember { mutableStateOf<Rule?>(null) }
    // Rule waiting for delete confirmation; a non-null value is what shows the dialog.
    var dialogRule by remember { mutableStateOf<Rule?>(null) }

    SmartKeyScaffoldContent(padding, scrollBehavior) {
        SmallTitle(stringResource(R.string.sk_068))
        Card(Modifier.fillMaxWidth()) {
            // The switch state is not held here: it shows masterEnabled and forwards every change
            // to onMasterChange.
            SwitchPreference(
                checked = masterEnabled,
                onCheckedChange = onMasterChange,
                title = stringResource(R.string.sk_069),
                summary = stringResource(if (masterEnabled) R.string.sk_070 else R.string.sk_071),
            )
            ArrowPreference(title = stringResource(R.string.sk_072), onClick = { haptics.tick(); onNewRule() })
        }

        if (conflicts.isNotEmpty()) {
            CardGap()
            SmallTitle(stringResource(R.string.sk_073))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text(stringResource(R.string.sk_074, conflicts.size), color = MiuixTheme.colorScheme.error, style = MiuixTheme.textStyles.subtitle)
                    Spacer(Modifier.height(8.dp))
                    // Lists at most three conflicts, while the header above counts all of them;
                    // with 5 conflicts the header says 5 and three lines follow.
                    conflicts.take(3).forEach { c ->
                        Text(
                            "${c.key.label} · ${c.press.label}：${c.ruleNames.joinToString("、")}",
                            color = MiuixTheme.colorScheme.onSurfaceSecondary,
                            style = MiuixTheme.textStyles.body2,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.sk_075), color = MiuixTheme.colorScheme.onSurfaceSecondary, style = MiuixTheme.textStyles.footnote1)
                }
            }
        }

        CardGap()
        SmallTitle(stringResource(R.string.sk_076, rules.size))
        Card(Modifier.fillMaxWidth()) {
            // An empty list shows a hint and a button that does the same as the new-rule entry
            // above.
            if (rules.isEmpty()) {
                Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(stringResource(R.string.sk_077), color = MiuixTheme.colorScheme.onSurface, style = MiuixTheme.textStyles.subtitle)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.sk_078), color = MiuixTheme.colorScheme.onSurfaceSecondary, style = MiuixTheme.textStyles.body2)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { haptics.clickPrimary(); onNewRule() }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColorsPrimary()) { Text(stringResource(R.string.sk_079), color = MiuixTheme.colorScheme.onPrimary) }
                }
            } else {
                // Each row holds its own popup inside the Box, so the popup anchors to the row
                // that was long-pressed.
                rules.forEach { r ->
                    // 长按收进 miuix 弹窗菜单
                    Box(Modifier.fillMaxWidth()) {
                        BasicComponent(
                            title = r.name,
                            summary = ctx.getString(R.string.sk_rule_summary, r.conditionsDesc(ctx), r.mappingsDesc(ctx), r.priority),
                            modifier = Modifier.combinedClickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = LocalIndication.current,
                                onClick = { haptics.tick(); onEditRule(r.id) },
                                onLongClick = { haptics.popup(); menuRule = r },
                            ),
                            endActions = { Switch(checked = r.enabled, onCheckedChange = { onToggleRule(r.id, it) }) },
                        )
                        // Matching by id rather than by instance keeps the popup open when a fresh
                        // rules list replaces the Rule objects.
                        OverlayListPopup(
                            show = menuRule?.id == r.id,
                            alignment = PopupPositionProvider.Align.Start,
                            onDismissRequest = { menuRule = null },
                            maxHeight = 240.dp,
                            minWidth = 160.dp,
                        ) {
                            ListPopupColumn {
                                // menuRule is cleared before the callback so the popup closes even
                                // if duplicating changes the list.
                                RuleMenuItem(stringResource(R.string.sk_080), onClick = { haptics.click(); menuRule = null; onDuplicateRule(r.id) })
                                // Delete does not act directly: it closes the popup and hands the
                                // rule to the confirmation dialog.
                                RuleMenuItem(stringResource(R.string.sk_051), danger = true, onClick = { haptics.tick(); menuRule = null; dialogRule = r })
                            }
                        }
                    }
                }
            }
        }

        CardGap()
        Text(
            stringResource(R.string.sk_081, version),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    // uptimeMillis is monotonic, so changing the wall clock cannot break the
                    // streak count.
                    val now = SystemClock.uptimeMillis()
                    // A gap under 800 ms extends the streak, and anything longer restarts it at 1.
                    // Taps at 0, 500, 1000, 1500 and 2000 ms reach 5, but a gap of 900 ms drops
                    // the count back to 1. The first tap always starts at 1, because lastTapTime
                    // begins at 0 and uptime is far larger.
                    tapCount = if (now - lastTapTime < 800) tapCount + 1 else 1
                    lastTapTime = now
                    // Both counters reset so the next tap starts a fresh streak instead of
                    // reopening on a sixth tap.
                    if (tapCount >= 5) { tapCount = 0; lastTapTime = 0; haptics.clickPrimary(); onOpenStatus() }
                },
            color = MiuixTheme.colorScheme.onSurfaceSecondary,
            style = MiuixTheme.textStyles.footnote2,
        )

        // The dialog is driven only by dialogRule; every way of closing it sets dialogRule back to
        // null.
        OverlayDialog(
            show = dialogRule != null,
            title = stringResource(R.string.sk_082),
            summary = dialogRule?.let { stringResource(R.string.sk_083, it.name) } ?: "",
            onDismissRequest = { dialogRule = null },
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                TextButton(stringResource(R.string.sk_061), onClick = { dialogRule = null }, modifier = Modifier.weight(1f))
                // The confirm button reads dialogRule before clearing it, so onDeleteRule and the
                // alert haptic run only when a rule is pending.
                TextButton(
                    stringResource(R.string.sk_051),
                    onClick = { dialogRule?.let { haptics.alert(); onDeleteRule(it.id) }; dialogRule = null },
                    colors = ButtonDefaults.textButtonColors(color = MiuixTheme.colorScheme.error, textColor = MiuixTheme.colorScheme.onError),
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
fun SmartKeyScaffoldContent(
    padding: PaddingValues,
    scrollBehavior: ScrollBehavior,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Last positive height of the outer column, which is the viewport height. Zero sizes are
    // ignored so a transient empty measurement does not shrink the content's minimum height.
    var contentHeight by remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // Modifier order matters here. nestedScroll before verticalScroll passes scroll deltas to
    // scrollBehavior, and onSizeChanged before verticalScroll measures the visible area rather
    // than the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .nestedScroll(scrollBehavior.nestedScrollConnection)
            .onSizeChanged { if (it.height > 0) contentHeight = it.height }
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
    ) {
        // The minimum height is the viewport plus OVERSCROLL_ROOM. With a 2000 px viewport at
        // density 3 that is 2000 + 36 = 2036 px, so at least 36 px of scrolling is always
        // available.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = with(density) { (contentHeight + OVERSCROLL_ROOM.roundToPx()).toDp() }),
            content = content,
        )
    }
}

/** 长按菜单项 */
@Composable
private fun RuleMenuItem(text: String, danger: Boolean = false, onClick: () -> Unit) {
    // A full-width row with ripple feedback; the 20 dp padding sits inside the clickable area, so
    // the whole padded row reacts to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = LocalIndication.current, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Items marked danger, such as delete, use the error color; the others use the normal
        // container text color.
        Text(
            text,
            color = if (danger) MiuixTheme.colorScheme.error else MiuixTheme.colorScheme.onSurfaceContainer,
            style = MiuixTheme.textStyles.body1,
        )
    }
}
