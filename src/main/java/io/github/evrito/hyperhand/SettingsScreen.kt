/*
 * Draws the body of the settings screen as a lazy list of cards. Each row reads one field of
 * SettingsValues and writes a change back through SettingsViewModel, usually with model.edit and a
 * copy of the config that changes one field. The master switches enabled and slideEnabled show or
 * hide their groups of rows. A separate switch backed by the caller's subSettingsOpen state shows
 * or hides the advanced rows. Other MutableState flags owned by the caller go to firstCardContent,
 * fourthItemContent and dialogContent, so those helpers and the dialog at the end share the same
 * open and closed state.
 */
package io.github.evrito.hyperhand

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.blur.LayerBackdrop
import top.yukonga.miuix.kmp.blur.layerBackdrop
import top.yukonga.miuix.kmp.window.WindowDialog

// Body of the settings screen: the scrollable list of section cards, followed by the
// confirmation dialog while it is open.
@Composable private fun SettingsContent(
    behavior: ScrollBehavior, backdrop: LayerBackdrop,
    listState: LazyListState, scope: CoroutineScope, context: Context, onAction: () -> Unit,
    values: SettingsValues, model: SettingsViewModel,
    subSettingsOpen: MutableState<Boolean>, onSecondaryAction: () -> Unit,
    picker: MutableState<Boolean>, confirmOpen: MutableState<Boolean>, hintOpen: MutableState<Boolean>,
    dialogOpen: MutableState<Boolean>, fourthOpen: MutableState<Boolean>, inner: PaddingValues,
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
                    // Passing this hands the HyperCard content scope to the helper so it can emit
                    // rows inside the card; confirmOpen is the same state later passed to
                    // dialogContent.
                    firstCardContent(scope, context, picker, confirmOpen, onAction, hintOpen, this)
                }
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
                            HyperDropdownRow(stringResource(R.string.set_008), stringResource(R.string.set_009), modeLabels!!.toList(), values.mode, onSelectedChange = { model.applyMode(it) })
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
                                    HyperDropdownRow(stringResource(R.string.set_051), stringResource(R.string.set_052), curveLabels!!.toList(), values.animCurve, onSelectedChange = {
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
                                    HyperDropdownRow(stringResource(R.string.set_060), stringResource(R.string.set_061), sideLabels!!.toList(), values.topShadeSide, enabled = values.topShade, onSelectedChange = { model.edit { c -> c.copy(topShadeSide = it) } })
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
                        items = Lang.names(context).toList(),
                        selectedIndex = Lang.currentIndex(context),
                        onSelectedChange = { i ->
                            // Only switch when a different language is picked.
                            if (i != Lang.currentIndex(context)) { Lang.select(context, i) }
                        },
                    )
                }
            }

            item {
                // The caller's dialogOpen and fourthOpen flags go to the helper; dialogOpen is the
                // flag checked below to show the dialog.
                fourthItemContent(onSecondaryAction, dialogOpen, fourthOpen)
            }
        }
    }

    // The dialog is composed only while the flag is true, so show is always true here. Closing it
    // sets the flag to false, which removes it from composition, and onDismissFinished does
    // nothing.
    if (isDialogOpen(dialogOpen)) {
        // dialogContent gets confirmOpen, the same state given to the first card, so both places
        // see one value.
        WindowDialog(
            show = true, title = stringResource(R.string.set_090), summary = stringResource(R.string.set_103),
            onDismissRequest = { setDialogOpen(dialogOpen, false) },
            onDismissFinished = {},
        ) { dialogContent(model, context, dialogOpen, confirmOpen) }
    }
}
