/*
 * Shows the condition types in four titled groups, each drawn as a card of arrow rows in the order
 * the lists give. Tapping a row plays a haptic tick and then hands the type to one of two
 * callbacks. Types found in appConditionTypes go to onPickAppCondition, and all others go to
 * onPick. Haptics come from rememberSkHaptics, so an enclosing ProvideSkHaptics instance is reused
 * when one exists.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.utils.PressFeedbackType

/** 条件类型选择器内容（分组列出，App 类条件交给 onPickAppCondition）。 */
@Composable
fun ColumnScope.ConditionTypePickerContent(
    onPick: (ConditionType) -> Unit,
    onPickAppCondition: (ConditionType) -> Unit,
) {
    val haptics = rememberSkHaptics()

    // Local grouping that pairs a resolved title string with the types shown under it.
    data class Group(val title: String, val types: List<ConditionType>)

    // Rebuilt on every recomposition, because the titles are read with stringResource. List order
    // is display order, both for groups and for the types inside each group.
    val groups = listOf(
        Group(
            stringResource(R.string.sk_129),
            listOf(
                ConditionType.APP_PLAYING, ConditionType.APP_RUNNING, ConditionType.APP_NOT_RUNNING,
                ConditionType.APP_FOREGROUND, ConditionType.APP_NOT_FOREGROUND, ConditionType.APP_PAUSED,
                ConditionType.APP_NO_SESSION, ConditionType.ANY_APP_PLAYING,
            ),
        ),
        Group(
            stringResource(R.string.sk_130),
            listOf(
                ConditionType.AUDIO_PLAYING, ConditionType.AUDIO_PAUSED, ConditionType.AUDIO_STOPPED,
                ConditionType.NO_MEDIA_SESSION, ConditionType.MULTIPLE_SESSIONS,
            ),
        ),
        Group(stringResource(R.string.sk_131), listOf(ConditionType.SCREEN_ON, ConditionType.SCREEN_OFF, ConditionType.UNLOCKED, ConditionType.LOCKED)),
        Group(stringResource(R.string.sk_132), listOf(ConditionType.CHARGING, ConditionType.NOT_CHARGING)),
    )

    groups.forEachIndexed { gi, group ->
        if (gi > 0) CardGap()
        SmallTitle(group.title)
        // PressFeedbackType.None keeps the card itself from reacting to presses, so only the
        // individual rows respond.
        Card(
            modifier = Modifier.fillMaxWidth(),
            pressFeedbackType = PressFeedbackType.None,
        ) {
            group.types.forEach { type ->
                ArrowPreference(
                    title = type.label,
                    onClick = {
                        haptics.tick()
                        if (type in appConditionTypes) {
                            onPickAppCondition(type)
                        } else {
                            onPick(type)
                        }
                    },
                )
            }
        }
    }
}
