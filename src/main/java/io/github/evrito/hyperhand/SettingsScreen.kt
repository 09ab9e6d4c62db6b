/*
 * Draws the body of the settings screen as a lazy list of cards. Each row reads one field of
 * SettingsValues and writes a change back through SettingsViewModel, usually with model.edit and a
 * copy of the config that changes one field. The master switches enabled and slideEnabled show or
 * hide their groups of rows. A separate switch backed by the caller's subSettingsOpen state shows
 * or hides the advanced rows. Other MutableState values owned by the caller go to hyperCardContent,
 * settingsButtons and ActionRow, so those helpers and the dialog at the end share the same open
 * and closed state. SettingsScreen holds that state and puts the list under the page's top bar;
 * the rows, the number picker, the option helpers and the smart-key summary follow the list.
 */
package io.github.evrito.hyperhand

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.NumberPicker
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.blur.rememberLayerBackdrop
import top.yukonga.miuix.kmp.window.WindowDialog
import java.util.Locale

/** 设置页：顶栏 + 设置列表；列表各处共用的开合状态都由这里持有。 */
@Composable
fun SettingsScreen(
    values: SettingsValues,
    model: SettingsViewModel,
    topInset: Int,
    bottomInset: Int,
    onOpenKeyMapping: () -> Unit,
    onRestart: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val behavior = MiuixScrollBehavior(rememberTopAppBarState())
    val bg = hyperColors.bg
    // The list records itself into this layer, and the top bar blurs it, as on the overview.
    val backdrop = rememberLayerBackdrop { drawRect(bg); drawContent() }
    val subSettingsOpen = remember { mutableStateOf(false) }
    // The smart-key master switch starts from the stored Settings.Global value.
    val smartKeyOn = remember { mutableStateOf(RuleRepository(context).isMasterEnabled()) }
    val status = remember { mutableStateOf("") }
    val dialogOpen = remember { mutableStateOf(false) }
    val restartLocked = remember { mutableStateOf(false) }
    HyperScaffold(title = stringResource(R.string.tab_settings), scrollBehavior = behavior, backdrop = backdrop) { inner ->
        SettingsContent(
            behavior, backdrop, listState, scope, context, onOpenKeyMapping, values, model,
            subSettingsOpen, onRestart, smartKeyOn, status, dialogOpen, restartLocked, inner,
        )
    }
}

// Open, expanded and locked flags that the pieces below read and set.
private fun isSubSettingsOpen(state: MutableState<Boolean>) = state.value
private fun setSubSettingsOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun isDialogOpen(state: MutableState<Boolean>) = state.value
private fun setDialogOpen(state: MutableState<Boolean>, open: Boolean) { state.value = open }
private fun isExpanded(state: MutableState<Boolean>) = state.value
private fun isLocked(state: MutableState<Boolean>) = state.value

// Body of the settings screen: the scrollable list of section cards, followed by the
// confirmation dialog while it is open.
@Composable private fun SettingsContent(
    behavior: ScrollBehavior, backdrop: LayerBackdrop,
    listState: LazyListState, scope: CoroutineScope, context: Context, onOpenKeyMapping: () -> Unit,
    values: SettingsValues, model: SettingsViewModel,
    subSettingsOpen: MutableState<Boolean>, onRestart: () -> Unit,
    smartKeyOn: MutableState<Boolean>, status: MutableState<String>,
    dialogOpen: MutableState<Boolean>, restartLocked: MutableState<Boolean>, inner: PaddingValues,
) {
    // The Box holds only the list; the dialog further down is emitted after the Box, as its
    // sibling, and not as a list item.
    Box(Modifier.fillMaxSize()) {
        // c holds the theme colors used for the list background; in the edit lambdas below, the
        // parameter also named c shadows it, so inside those lambdas c is the config being copied
        // and not the colors.
        val c = hyperColors
        // Modifier order: the background is drawn first, nestedScroll feeds list scrolling into
        // the ScrollBehavior, and layerBackdrop records this layer into backdrop for blur. The
        // bottom padding is the inset plus a fixed 106.dp, so the last card can scroll that much
        // further up.
        androidx.compose.foundation.lazy.LazyColumn(
            Modifier.fillMaxSize().background(c.bg).nestedScroll(behavior.nestedScrollConnection).layerBackdrop(backdrop),
            state = listState,
            contentPadding = PaddingValues(hyperPagePadding(), inner.calculateTopPadding(), hyperPagePadding(), inner.calculateBottomPadding() + 106.dp),
        ) {
            item {
                HyperSectionTitle(stringResource(R.string.set_001))
                HyperCard {
                    // Called on the HyperCard content scope so the helper can emit rows inside the
                    // card; status is the same state later passed to ActionRow.
                    hyperCardContent(scope, context, smartKeyOn, status, onOpenKeyMapping)
                }
                if (status.value.isNotEmpty()) HyperSectionTitle(status.value)
            }
            item {
                HyperSectionTitle(stringResource(R.string.set_005))
                HyperCard {
                    // Every edit lambda has the same shape: take the current config, copy it with
                    // one field replaced by the new value, and let model.edit handle the result.
                    HyperSwitchRow(stringResource(R.string.set_006), stringResource(R.string.set_007), values.enabled, { model.edit { c -> c.copy(enabled = it) } })

                    // The whole group is hidden while enabled is false. Size changes use a spring
                    // with damping 0.9 and stiffness 420, anchored at Top so the group grows and
                    // shrinks from its top edge; it fades in over 160 ms and out over 120 ms.
                    AnimatedVisibility(
                        visible = values.enabled,
                        enter = expandVertically(spring(0.9f, 420f), Alignment.Top) + fadeIn(tween(160)),
                        exit = shrinkVertically(spring(0.9f, 420f), Alignment.Top) + fadeOut(tween(120)),
                    ) {
                        Column {
                            // Keyed on context, the labels are rebuilt only when context changes,
                            // not on every recomposition.
                            val modeLabels = remember(context) { Cfg.modeShort(context) }
                            // A mode choice goes through model.applyMode rather than a
                            // single-field edit.
                            HyperDropdownRow(stringResource(R.string.set_008), stringResource(R.string.set_009), modeLabels.toList(), values.mode, onSelect = { model.applyMode(it) })
                            HyperSwitchRow(stringResource(R.string.set_010), stringResource(R.string.set_011), values.blurBg, { model.edit { c -> c.copy(blurBg = it) } })
                            HyperSwitchRow(stringResource(R.string.set_012), stringResource(R.string.set_013), values.topShade, { model.edit { c -> c.copy(topShade = it) } })
                            // This switch writes to no config field; it flips the caller's
                            // subSettingsOpen state through setSubSettingsOpen, so its value does
                            // not come from values.
                            HyperSwitchRow(stringResource(R.string.set_014), stringResource(R.string.set_015), isSubSettingsOpen(subSettingsOpen), { setSubSettingsOpen(subSettingsOpen, it) })

                            // This sits inside the enabled group, so the advanced rows show only
                            // when enabled is on and the toggle above is also on.
                            AnimatedVisibility(
                                visible = isSubSettingsOpen(subSettingsOpen),
                                enter = expandVertically(spring(0.9f, 420f), Alignment.Top) + fadeIn(tween(160)),
                                exit = shrinkVertically(spring(0.9f, 420f), Alignment.Top) + fadeOut(tween(120)),
                            ) {
                                Column {
                                    HyperCardSection(stringResource(R.string.set_016))
                                    HyperSwitchRow(stringResource(R.string.set_017), stringResource(R.string.set_018), values.monitorEnabled, { model.edit { c -> c.copy(monitorEnabled = it) } })
                                    // NumberRow takes the unit text, the current value, the
                                    // decimals to show, min, max and step; the trailing lambda
                                    // gets the newly chosen value.
                                    NumberRow(stringResource(R.string.set_019), stringResource(R.string.set_020), "dp", values.minDyDp, decimals = 0, min = 0f, max = 60f, step = 1f) { model.edit { c -> c.copy(minDyDp = it) } }
                                    NumberRow(stringResource(R.string.set_021), stringResource(R.string.set_022), "dp/s", values.minVelDp, decimals = 0, min = 0f, max = 800f, step = 10f) { model.edit { c -> c.copy(minVelDp = it) } }
                                    HyperSwitchRow(stringResource(R.string.set_023), stringResource(R.string.set_024), values.slowEnabled, { model.edit { c -> c.copy(slowEnabled = it) } })
                                    // These two rows follow slowEnabled through enabled, so they
                                    // stay visible but cannot be edited while the switch is off,
                                    // and their stored values are kept.
                                    NumberRow(stringResource(R.string.set_025), stringResource(R.string.set_026), "dp", values.slowDyDp, decimals = 0, min = 1f, max = 120f, step = 1f, enabled = values.slowEnabled) { model.edit { c -> c.copy(slowDyDp = it) } }
                                    NumberRow(stringResource(R.string.set_027), stringResource(R.string.set_028), "dp/s", values.minAvgVelDp, decimals = 0, min = 0f, max = 400f, step = 5f, enabled = values.slowEnabled) { model.edit { c -> c.copy(minAvgVelDp = it) } }
                                    HyperSwitchRow(stringResource(R.string.set_029), stringResource(R.string.set_030), values.endBoost, { model.edit { c -> c.copy(endBoost = it) } })
                                    NumberRow(stringResource(R.string.set_031), stringResource(R.string.set_032), "dp", values.endZoneDp, decimals = 0, min = 8f, max = 80f, step = 1f, enabled = values.endBoost) { model.edit { c -> c.copy(endZoneDp = it) } }
                                    // The unit is empty because this value has none; it moves from
                                    // 0.1 to 1.0 in steps of 0.02 and shows two decimals.
                                    NumberRow(stringResource(R.string.set_033), stringResource(R.string.set_034), "", values.minConfidence, decimals = 2, min = 0.1f, max = 1.0f, step = 0.02f) { model.edit { c -> c.copy(minConfidence = it) } }

                                    HyperCardSection(stringResource(R.string.set_035))
                                    HyperSwitchRow(stringResource(R.string.set_036), stringResource(R.string.set_037), values.zoneRatioMode, { model.edit { c -> c.copy(zoneRatioMode = it) } })
                                    // zoneRatio is stored as a fraction and shown as a percent:
                                    // 0.15 shows as 15, and picking 20 stores 20 / 100 = 0.20.
                                    // This row and the zoneDp row below are enabled by opposite
                                    // values of zoneRatioMode, so only one of them can be edited
                                    // at a time.
                                    NumberRow(stringResource(R.string.set_038), stringResource(R.string.set_039), "%", values.zoneRatio * 100f, decimals = 0, min = 5f, max = 30f, step = 1f, enabled = values.zoneRatioMode) { model.edit { c -> c.copy(zoneRatio = it / 100f) } }
                                    NumberRow(stringResource(R.string.set_040), stringResource(R.string.set_041), "dp", values.zoneDp, decimals = 0, min = 20f, max = 200f, step = 1f, enabled = !values.zoneRatioMode) { model.edit { c -> c.copy(zoneDp = it) } }
                                    NumberRow(stringResource(R.string.set_042), stringResource(R.string.set_043), "%", values.widthRatio * 100f, decimals = 0, min = 20f, max = 100f, step = 5f) { model.edit { c -> c.copy(widthRatio = it / 100f) } }
                                    // The bias can be negative: the range -40 to 40 percent is
                                    // stored as -0.4 to 0.4.
                                    NumberRow(stringResource(R.string.set_044), stringResource(R.string.set_045), "%", values.zoneBias * 100f, decimals = 0, min = -40f, max = 40f, step = 5f) { model.edit { c -> c.copy(zoneBias = it / 100f) } }

                                    HyperCardSection(stringResource(R.string.set_046))
                                    // Both blur rows depend on the blurBg switch in the main
                                    // group, not on a switch in this section.
                                    NumberRow(stringResource(R.string.set_047), stringResource(R.string.set_048), "dp", values.blurRadiusDp, decimals = 0, min = 0f, max = 60f, step = 1f, enabled = values.blurBg) { model.edit { c -> c.copy(blurRadiusDp = it) } }
                                    NumberRow(stringResource(R.string.set_049), stringResource(R.string.set_050), "%", values.blurDim, decimals = 0, min = 0f, max = 60f, step = 1f, enabled = values.blurBg) { model.edit { c -> c.copy(blurDim = it) } }
                                    // Curve and speed changes are committed right away.
                                    val curveLabels = remember(context) { Cfg.animCurveShort(context) }
                                    // The edit comes before commitAnimNow, so the commit runs
                                    // after the new curve has been applied.
                                    HyperDropdownRow(stringResource(R.string.set_051), stringResource(R.string.set_052), curveLabels.toList(), values.animCurve, onSelect = {
                                        model.edit { c -> c.copy(animCurve = it) }
                                        model.commitAnimNow()
                                    })
                                    // The speed factor runs from 0.6 to 2.0 in steps of 0.05 and,
                                    // like the curve, is committed straight after the edit.
                                    NumberRow(stringResource(R.string.set_053), stringResource(R.string.set_054), "×", values.animScale, decimals = 2, min = 0.6f, max = 2.0f, step = 0.05f) {
                                        model.edit { c -> c.copy(animScale = it) }
                                        model.commitAnimNow()
                                    }

                                    HyperCardSection(stringResource(R.string.set_057))
                                    // This row and the side dropdown are editable only while the
                                    // topShade switch in the main group is on.
                                    NumberRow(stringResource(R.string.set_058), stringResource(R.string.set_059), "dp", values.topShadeDyDp, decimals = 0, min = 8f, max = 80f, step = 1f, enabled = values.topShade) { model.edit { c -> c.copy(topShadeDyDp = it) } }
                                    val sideLabels = remember(context) { Cfg.topSideShort(context) }
                                    // The selected index is values.topShadeSide, so its order must
                                    // match the labels that Cfg.topSideShort returns.
                                    HyperDropdownRow(stringResource(R.string.set_060), stringResource(R.string.set_061), sideLabels.toList(), values.topShadeSide, enabled = values.topShade, onSelect = { model.edit { c -> c.copy(topShadeSide = it) } })
                                    HyperSwitchRow(stringResource(R.string.set_062), stringResource(R.string.set_063), values.shadeGuard, { model.edit { c -> c.copy(shadeGuard = it) } })
                                    HyperSwitchRow(stringResource(R.string.set_064), stringResource(R.string.set_065), values.claimZone, { model.edit { c -> c.copy(claimZone = it) } })
                                    // A value of 0 is allowed; the range is 0 to 40 dp in steps of
                                    // 1.
                                    NumberRow(stringResource(R.string.set_066), stringResource(R.string.set_067), "dp", values.launcherHotDp, decimals = 0, min = 0f, max = 40f, step = 1f) { model.edit { c -> c.copy(launcherHotDp = it) } }

                                    HyperCardSection(stringResource(R.string.set_068))
                                    HyperSwitchRow(stringResource(R.string.set_069), stringResource(R.string.set_070), values.adaptive, { model.edit { c -> c.copy(adaptive = it) } })
                                    NumberRow(stringResource(R.string.set_071), stringResource(R.string.set_072), "ms", values.velWindowMs, decimals = 0, min = 20f, max = 200f, step = 5f) { model.edit { c -> c.copy(velWindowMs = it) } }
                                    NumberRow(stringResource(R.string.set_073), stringResource(R.string.set_074), "dp/s", values.maxVelocityDp, decimals = 0, min = 300f, max = 8000f, step = 100f) { model.edit { c -> c.copy(maxVelocityDp = it) } }
                                    NumberRow(stringResource(R.string.set_075), stringResource(R.string.set_076), "", values.minMonotonic, decimals = 2, min = 0.4f, max = 1.0f, step = 0.02f) { model.edit { c -> c.copy(minMonotonic = it) } }
                                    // The unit here comes from a string resource rather than a
                                    // literal, unlike the other rows.
                                    NumberRow(stringResource(R.string.set_077), stringResource(R.string.set_078), stringResource(R.string.unit_times), values.maxSlope, decimals = 1, min = 0.5f, max = 4.0f, step = 0.1f) { model.edit { c -> c.copy(maxSlope = it) } }
                                    // The cooldown can be set to 0 and goes up to 2000 ms in steps
                                    // of 50.
                                    NumberRow(stringResource(R.string.set_079), stringResource(R.string.set_080), "ms", values.cooldownMs, decimals = 0, min = 0f, max = 2000f, step = 50f) { model.edit { c -> c.copy(cooldownMs = it) } }
                                }
                            }
                        }
                    }
                }
            }

            item {
                HyperSectionTitle(stringResource(R.string.set_081))
                HyperCard {
                    HyperSwitchRow(stringResource(R.string.set_082), stringResource(R.string.set_083), values.slideEnabled, { model.edit { c -> c.copy(slideEnabled = it) } })
                    // The slide rows use the same spring and fade settings as the main group and
                    // are hidden while slideEnabled is false.
                    AnimatedVisibility(
                        visible = values.slideEnabled,
                        enter = expandVertically(spring(0.9f, 420f), Alignment.Top) + fadeIn(tween(160)),
                        exit = shrinkVertically(spring(0.9f, 420f), Alignment.Top) + fadeOut(tween(120)),
                    ) {
                        Column {
                            // The angle runs from 15 to 90 degrees in steps of 5.
                            NumberRow(stringResource(R.string.set_084), stringResource(R.string.set_085), "°", values.slideAngleDeg, decimals = 0, min = 15f, max = 90f, step = 5f) { model.edit { c -> c.copy(slideAngleDeg = it) } }
                            NumberRow(stringResource(R.string.set_086), stringResource(R.string.set_087), "dp", values.slideSlopDp, decimals = 0, min = 2f, max = 40f, step = 1f) { model.edit { c -> c.copy(slideSlopDp = it) } }
                            NumberRow(stringResource(R.string.set_088), stringResource(R.string.set_089), "dp", values.slideMinTravelDp, decimals = 0, min = 4f, max = 60f, step = 1f) { model.edit { c -> c.copy(slideMinTravelDp = it) } }
                        }
                    }
                }
            }

            item {
                HyperSectionTitle(stringResource(R.string.section_personalize))
                HyperCard {
                    // The language row bypasses values and model: names and the selected index
                    // come from Lang, and the index is read again on each composition.
                    HyperDropdownRow(
                        title = stringResource(R.string.row_language),
                        summary = stringResource(R.string.row_language_summary),
                        options = Lang.names(context).toList(),
                        selectedIndex = Lang.currentIndex(context),
                        onSelect = { i ->
                            // Only switch when a different language is picked.
                            if (i != Lang.currentIndex(context)) { Lang.select(context, i) }
                        },
                    )
                }
            }

            item {
                // The caller's dialogOpen and restartLocked flags go to the helper; dialogOpen is
                // the flag checked below to show the dialog.
                settingsButtons(onRestart, dialogOpen, restartLocked)
            }
        }
    }

    // The dialog is composed only while the flag is true, so show is always true here. Closing it
    // sets the flag to false, which removes it from composition, and onDismissFinished does
    // nothing.
    if (isDialogOpen(dialogOpen)) {
        // ActionRow gets status, the same state given to the first card, so both places see one
        // value.
        WindowDialog(
            show = true, title = stringResource(R.string.set_090), summary = stringResource(R.string.set_103),
            onDismissRequest = { setDialogOpen(dialogOpen, false) },
            onDismissFinished = {},
        ) { ActionRow(model, context, dialogOpen, status) }
    }
}

/*
 * Two private composables supply pieces of a settings screen. The card content drives both a
 * switch and a revealed navigation row from the same smartKeyOn through isExpanded, so the two
 * stay in step. Switch taps are handled asynchronously by handing smartKeyOn and status to
 * applySmartKeyToggle in the caller's coroutine scope. The button block stacks two full-width
 * buttons: one writes to resetDialogOpen, and the other runs onRestart and is gated on
 * restartLocked.
 */

// Switch row whose enabled state reveals a navigation row below it.
@Composable
private fun ColumnScope.hyperCardContent(
    scope: CoroutineScope,
    context: Context,
    smartKeyOn: MutableState<Boolean>,
    status: MutableState<String>,
    onOpenKeyMapping: () -> Unit,
) {
    // The switch never flips itself: checked is read from smartKeyOn, so it moves only when that
    // state changes.
    HyperSwitchRow(
        title = stringResource(R.string.set_002),
        summary = stringResource(R.string.set_003),
        checked = isExpanded(smartKeyOn),
        onCheckedChange = { next ->
            scope.launch {
                // Launched in the caller's scope, so the callback returns at once and the change
                // runs as a coroutine.
                applySmartKeyToggle(context, next, smartKeyOn, status)
            }
        },
    )
    // Shares isExpanded(smartKeyOn) with the switch. The enter and exit springs match, with top
    // alignment so the row grows downward, and fades of 160 ms in and 120 ms out.
    AnimatedVisibility(
        visible = isExpanded(smartKeyOn),
        enter = expandVertically(
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 420f,
            ),
            expandFrom = Alignment.Top,
        ) + fadeIn(animationSpec = tween(durationMillis = 160)),
        exit = shrinkVertically(
            animationSpec = spring(
                dampingRatio = 0.9f,
                stiffness = 420f,
            ),
            shrinkTowards = Alignment.Top,
        ) + fadeOut(animationSpec = tween(durationMillis = 120)),
    ) {
        Column {
            // The summary is read from the saved rules on each recomposition.
            HyperNavRow(
                title = stringResource(R.string.set_004),
                summary = smartKeySummaryText(context),
                onClick = onOpenKeyMapping,
            )
        }
    }
}

@Composable
private fun LazyItemScope.settingsButtons(
    onRestart: () -> Unit,
    resetDialogOpen: MutableState<Boolean>,
    restartLocked: MutableState<Boolean>,
) {
    Spacer(modifier = Modifier.height(20.dp))
    // The click only ever sets the flag to true; nothing here clears it.
    HyperSecondaryButton(
        text = stringResource(R.string.set_090),
        onClick = { resetDialogOpen.value = true },
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
    )
    Spacer(modifier = Modifier.height(10.dp))
    // Stays disabled for as long as isLocked(restartLocked) returns true.
    HyperSecondaryButton(
        text = stringResource(R.string.set_091),
        onClick = onRestart,
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp),
        enabled = !isLocked(restartLocked),
    )
}

/*
 * Provides two private settings composables: a cancel/confirm button pair for a reset dialog, and
 * a number setting row that opens a picker. The buttons write to MutableState owned by the caller,
 * which is how they close the dialog and post a status message. The number row keeps its own open
 * flag, composes the picker only while that flag is true, and returns the chosen number through
 * onChange.
 */

/**
 * Cancel and OK buttons for the reset dialog. Both write directly to the caller's state, so the
 * dialog's visibility and status text change for the caller as well.
 */
@Composable
private fun ActionRow(model: SettingsViewModel, context: Context, showResetDialog: MutableState<Boolean>, statusMessage: MutableState<String>) {

    // Close the dialog, restore the default settings, save them and report it.
    fun resetDefaults() {
        showResetDialog.value = false
        model.resetDefaults()
        // Commit runs after the reset, so the values saved are the defaults.
        model.commit()
        statusMessage.value = context.getString(R.string.set_099)
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Cancel only hides the dialog and leaves every setting unchanged.
        TextButton(
            text = stringResource(android.R.string.cancel),
            onClick = { showResetDialog.value = false },
            modifier = Modifier.weight(1f),
        )
        TextButton(
            text = stringResource(android.R.string.ok),
            onClick = { resetDefaults() },
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.textButtonColorsPrimary(),
        )
    }
}

// One setting row that opens a picker dialog.
// The label, summary, and current value are visible before the user opens the picker.
@Composable
private fun NumberRow(title: String, summary: String, unit: String, value: Float, decimals: Int, min: Float, max: Float, step: Float, enabled: Boolean = true, onChange: (Float) -> Unit) {
    // Per-row flag that controls whether this row's picker is shown.
    var open by remember { mutableStateOf(false) }
    val valueText = formatValue(value, decimals)

    HyperValueRow(title = title, summary = summary, value = valueText, unit = unit, enabled = enabled) {
        // A disabled row ignores taps, so its picker can never open.
        if (enabled) open = true
    }

    // Returning here means the option lists below are built only while the picker is showing.
    if (!open) return

    // The picker keeps the underlying numeric values so it can find
    // the current position and return a number, not the displayed text.
    // Build the possible values from the range and step.
    val values = remember(min, max, step) {
        buildOptions(min, max, step)
    }

    // Convert the values into the text shown inside the picker.
    val options = remember(values, unit, decimals) {
        values.map { option ->
            val text = formatValue(option, decimals)
            // With unit "s", the value 2.5 at one decimal reads "2.5 s". An empty unit leaves the
            // bare number.
            if (unit.isNotEmpty()) "$text $unit" else text
        }
    }

    // Find the displayed value closest to the current saved value.
    val selectedIndex = remember(values, value) {
        // Keyed on value, so reopening the picker after a change starts at the new saved value.
        nearestIndex(values, value)
    }

    // Both dismissing and selecting set open to false before anything else, so the picker always
    // closes.
    NumberPickerDialog(
        title = title,
        labels = options,
        initialIndex = selectedIndex,
        onDismiss = {
            open = false
        },
        onConfirm = { selectedIndex ->
            open = false
            // Ignore invalid indexes instead of crashing.
            values.getOrNull(selectedIndex)?.let(onChange)
        },
    )
}

/*
 * Backs a settings screen with a dialog, numeric option helpers and a rule summary. The dialog
 * shows a wheel of labels and reports the chosen index only when OK is pressed. The helpers turn a
 * min/max/step range into discrete options, find the option nearest a stored value, and format
 * values for display. The summary reads the saved rules and reports how many are enabled.
 */

@Composable
private fun NumberPickerDialog(
    title: String,
    labels: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
    onConfirm: (Int) -> Unit,
) {
    // With an empty label list maxIndex stays 0, so the range 0..0 is still valid and getOrElse
    // shows an empty label.
    val maxIndex = (labels.size - 1).coerceAtLeast(0)
    // The pending choice survives recomposition and is only committed by OK. An out-of-range
    // initialIndex is clamped, so 7 with three labels becomes 2.
    val selected = remember { mutableIntStateOf(initialIndex.coerceIn(0, maxIndex)) }
    WindowDialog(
        show = true,
        title = title,
        onDismissRequest = onDismiss,
        onDismissFinished = {},
    ) {
        NumberPicker(
            value = selected.intValue,
            onValueChange = { selected.intValue = it },
            range = 0..maxIndex,
            label = { labels.getOrElse(it) { "" } },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                text = stringResource(android.R.string.cancel),
                onClick = onDismiss,
                modifier = Modifier.weight(1f),
            )
            TextButton(
                text = stringResource(android.R.string.ok),
                onClick = { onConfirm(selected.intValue) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

private fun formatValue(v: Float, decimals: Int): String =
    if (decimals <= 0) Math.round(v).toString() else "%.${decimals}f".format(Locale.US, v)

private fun buildOptions(min: Float, max: Float, step: Float): List<Float> {
    if (step <= 0f || max < min) return listOf(min)
    // At most 512 options are offered
    val count = Math.min(512, Math.round((max - min) / step) + 1)
    // The last option is capped at max when the step overshoots. For example, 0..1 with step 0.4
    // gives 0, 0.4, 0.8 and 1.2, which is capped to 1.
    return List(count) { i -> min + i * step }.map { Math.min(max, it) }
}

private fun nearestIndex(options: List<Float>, value: Float): Int =
    options.indices.minByOrNull { kotlin.math.abs(options[it] - value) } ?: 0

private fun smartKeySummaryText(context: Context): String {
    // Any failure while loading rules shows set_098 instead of throwing.
    return try {
        val rules = RuleRepository(context).loadRules()
        val enabled = rules.count { it.enabled }
        when {
            rules.isEmpty() -> context.getString(R.string.set_097)
            // When every rule is enabled, only the total is shown. Otherwise the second plural
            // also receives the enabled count, and the plural form is still chosen by the total.
            enabled == rules.size -> context.resources.getQuantityString(
                R.plurals.set_rules_count,
                rules.size,
                rules.size,
            )
            else -> context.resources.getQuantityString(
                R.plurals.set_rules_count_enabled,
                rules.size,
                rules.size,
                enabled,
            )
        }
    } catch (_: Throwable) {
        context.getString(R.string.set_098)
    }
}
