/*
 * Turns the smart-key data enums and records into display text and icons for the settings screens,
 * and provides a shared page frame. Each label has two forms: a @Composable property that reads
 * LocalContext, and a plain function taking a Context for use outside composition; the property
 * only forwards to the function. Condition, KeyMapping and Rule summaries are built from those
 * Context functions, so all text goes through string resources. SmartKeyScaffold wires one scroll
 * behavior and one haptics handle into whichever top bar it picks, then hands padding and behavior
 * to the caller's content.
 */
package io.github.evrito.hyperhand.smartkey.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import io.github.evrito.hyperhand.glass.R
import io.github.evrito.hyperhand.smartkey.data.ActionType
import io.github.evrito.hyperhand.smartkey.data.AppCatalog
import io.github.evrito.hyperhand.smartkey.data.Condition
import io.github.evrito.hyperhand.smartkey.data.ConditionType
import io.github.evrito.hyperhand.smartkey.data.KeyMapping
import io.github.evrito.hyperhand.smartkey.data.KeyType
import io.github.evrito.hyperhand.smartkey.data.Logic
import io.github.evrito.hyperhand.smartkey.data.PressType
import io.github.evrito.hyperhand.smartkey.data.Rule
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.IconButton
import top.yukonga.miuix.kmp.basic.MiuixScrollBehavior
import top.yukonga.miuix.kmp.basic.Scaffold
import top.yukonga.miuix.kmp.basic.ScrollBehavior
import top.yukonga.miuix.kmp.basic.SmallTopAppBar
import top.yukonga.miuix.kmp.basic.TopAppBar
import top.yukonga.miuix.kmp.basic.rememberTopAppBarState
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.ChevronBackward
import top.yukonga.miuix.kmp.icon.extended.ChevronForward
import top.yukonga.miuix.kmp.icon.extended.GridView
import top.yukonga.miuix.kmp.icon.extended.Hide
import top.yukonga.miuix.kmp.icon.extended.Lock
import top.yukonga.miuix.kmp.icon.extended.MicSlash
import top.yukonga.miuix.kmp.icon.extended.Music
import top.yukonga.miuix.kmp.icon.extended.Ok
import top.yukonga.miuix.kmp.icon.extended.Pause
import top.yukonga.miuix.kmp.icon.extended.Play
import top.yukonga.miuix.kmp.icon.extended.Playlist
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.icon.extended.Remove
import top.yukonga.miuix.kmp.icon.extended.Show
import top.yukonga.miuix.kmp.icon.extended.Unlock
import top.yukonga.miuix.kmp.icon.extended.VolumeOff
import top.yukonga.miuix.kmp.icon.extended.VolumeUp
import top.yukonga.miuix.kmp.theme.MiuixTheme

/**
 * 媒体键 UI 共用的展示辅助：标签、摘要、图标、带触感反馈的页面框架。
 * 标签统一经 Context 取自资源。
 */

/** 条件类型的显示标签。 */
val ConditionType.label: String
    /**
     * The getter reads LocalContext.current, so it only works inside composition; code outside
     * composition must call label(Context) below.
     */
    @Composable
    get() = label(LocalContext.current)

/**
 * The when is exhaustive with no else branch, so a new ConditionType constant will not compile
 * until it gets a string here and an icon in ConditionType.icon.
 */
fun ConditionType.label(c: Context): String = when (this) {
    ConditionType.APP_PLAYING -> c.getString(R.string.sk_cond_app_playing)
    ConditionType.APP_RUNNING -> c.getString(R.string.sk_cond_app_running)
    ConditionType.APP_NOT_RUNNING -> c.getString(R.string.sk_cond_app_not_running)
    ConditionType.ANY_APP_PLAYING -> c.getString(R.string.sk_cond_any_app_playing)
    ConditionType.APP_FOREGROUND -> c.getString(R.string.sk_cond_app_foreground)
    ConditionType.APP_NOT_FOREGROUND -> c.getString(R.string.sk_cond_app_not_foreground)
    ConditionType.APP_PAUSED -> c.getString(R.string.sk_cond_app_paused)
    ConditionType.APP_NO_SESSION -> c.getString(R.string.sk_cond_app_no_session)
    ConditionType.SCREEN_ON -> c.getString(R.string.sk_cond_screen_on)
    ConditionType.SCREEN_OFF -> c.getString(R.string.sk_cond_screen_off)
    ConditionType.UNLOCKED -> c.getString(R.string.sk_cond_unlocked)
    ConditionType.LOCKED -> c.getString(R.string.sk_cond_locked)
    ConditionType.CHARGING -> c.getString(R.string.sk_cond_charging)
    ConditionType.NOT_CHARGING -> c.getString(R.string.sk_cond_not_charging)
    ConditionType.AUDIO_PLAYING -> c.getString(R.string.sk_cond_audio_playing)
    ConditionType.AUDIO_PAUSED -> c.getString(R.string.sk_cond_audio_paused)
    ConditionType.AUDIO_STOPPED -> c.getString(R.string.sk_cond_audio_stopped)
    ConditionType.NO_MEDIA_SESSION -> c.getString(R.string.sk_cond_no_session)
    ConditionType.MULTIPLE_SESSIONS -> c.getString(R.string.sk_cond_multi_session)
}

/** 需要绑定应用的条件类型集合。 */
val appConditionTypes: Set<ConditionType> = setOf(
    ConditionType.APP_PLAYING,
    ConditionType.APP_RUNNING, ConditionType.APP_NOT_RUNNING,
    ConditionType.APP_FOREGROUND, ConditionType.APP_NOT_FOREGROUND,
    ConditionType.APP_PAUSED, ConditionType.APP_NO_SESSION,
)

val KeyType.label: String
    @Composable
    get() = label(LocalContext.current)

/**
 * Like every label function here, each enum constant maps to exactly one string resource and the
 * result comes from Context.getString.
 */
fun KeyType.label(c: Context): String = when (this) {
    KeyType.VOLUME_UP -> c.getString(R.string.sk_key_up)
    KeyType.VOLUME_DOWN -> c.getString(R.string.sk_key_down)
}

val PressType.label: String
    @Composable
    get() = label(LocalContext.current)

/**
 * Only the press name is given here; the timing values appear in KeyMapping.pressDetail.
 */
fun PressType.label(c: Context): String = when (this) {
    PressType.SHORT -> c.getString(R.string.sk_press_short)
    PressType.LONG -> c.getString(R.string.sk_press_long)
    PressType.DOUBLE -> c.getString(R.string.sk_press_double)
    PressType.REPEAT -> c.getString(R.string.sk_press_repeat)
}

val ActionType.label: String
    @Composable
    get() = label(LocalContext.current)

/**
 * These labels also appear inside each item of Rule.mappingsDesc.
 */
fun ActionType.label(c: Context): String = when (this) {
    ActionType.PASS_THROUGH -> c.getString(R.string.sk_action_pass)
    ActionType.NEXT -> c.getString(R.string.sk_action_next)
    ActionType.PREVIOUS -> c.getString(R.string.sk_action_previous)
    ActionType.PLAY -> c.getString(R.string.sk_action_play)
    ActionType.PAUSE -> c.getString(R.string.sk_action_pause)
    ActionType.PLAY_PAUSE -> c.getString(R.string.sk_action_play_pause)
}

/** 条件组合逻辑（AND / OR）的显示标签。 */
val Logic.label: String
    @Composable
    get() = label(LocalContext.current)

/**
 * Any value other than AND gets the OR label, so this relies on Logic having only the two values.
 */
fun Logic.label(c: Context): String =
    if (this == Logic.AND) c.getString(R.string.sk_logic_and) else c.getString(R.string.sk_logic_or)

/** 组合逻辑的紧凑标签。 */
val Logic.shortLabel: String
    @Composable
    get() = shortLabel(LocalContext.current)

/**
 * Same two-way choice as label, using the shorter resources.
 */
fun Logic.shortLabel(c: Context): String =
    if (this == Logic.AND) c.getString(R.string.sk_logic_short_and) else c.getString(R.string.sk_logic_short_or)

/** 把绑定应用呈现为可读列表；超过两个时只列前两个并附总数。 */
fun Condition.appNames(context: Context): String {
    // An empty package list returns at once, before any lookup or resource read; summary and
    // detail already check packages before calling this.
    if (packages.isEmpty()) return ""
    // Each package is turned into a display label through AppCatalog.labelOf, and list order is
    // kept.
    val names = packages.map { AppCatalog.labelOf(context, it) }
    val sep = context.getString(R.string.sk_list_sep)
    // Up to two names are all joined. With three packages A, B and C, only "A" and "B" are joined
    // with the separator and the count 3 goes in as the second format argument of
    // sk_app_join_more.
    return if (names.size <= 2) {
        context.getString(R.string.sk_app_join, names.joinToString(sep))
    } else {
        context.getString(R.string.sk_app_join_more, names.take(2).joinToString(sep), names.size)
    }
}

/** 单个条件的摘要：类型标签加绑定应用。 */
fun Condition.summary(context: Context): String = buildString {
    append(type.label(context))
    // The app part is added only when packages is non-empty, so a condition without apps shows
    // just its type label.
    if (packages.isNotEmpty()) append(context.getString(R.string.sk_cond_with_apps, appNames(context)))
}

/** 条件行的次级说明：具体绑定应用列表；需要应用却未选时给出提示。 */
fun Condition.detail(context: Context): String? = when {
    // Branch order matters: bound apps always win, so the missing-app hint only shows for an
    // app-bound type whose list is empty. Every other type returns null, so no second line is
    // shown.
    packages.isNotEmpty() -> appNames(context)
    type in appConditionTypes -> context.getString(R.string.sk_no_app_selected)
    else -> null
}

/** 按键映射按触发方式区分的说明。 */
fun KeyMapping.pressDetail(c: Context): String = when (press) {
    PressType.SHORT -> c.getString(R.string.sk_press_short_detail)
    PressType.LONG -> c.getString(R.string.sk_press_long_detail, longPressMs)
    PressType.DOUBLE -> c.getString(R.string.sk_press_double_detail, doubleTapMs)
    PressType.REPEAT -> c.getString(R.string.sk_press_repeat_detail, repeatCount)
}

/**
 * This composable overload just supplies the current Context to the function above.
 */
@Composable
fun KeyMapping.pressDetail(): String = pressDetail(LocalContext.current)

val KeyType.icon: ImageVector
    get() = when (this) {
        KeyType.VOLUME_UP -> MiuixIcons.VolumeUp
        KeyType.VOLUME_DOWN -> MiuixIcons.VolumeOff
    }

val ActionType.icon: ImageVector
    get() = when (this) {
        ActionType.PASS_THROUGH -> MiuixIcons.Ok
        ActionType.NEXT -> MiuixIcons.ChevronForward
        ActionType.PREVIOUS -> MiuixIcons.ChevronBackward
        ActionType.PLAY -> MiuixIcons.Play
        ActionType.PAUSE -> MiuixIcons.Pause
        // PLAY_PAUSE shares its icon with PLAY, so these two actions look the same in lists.
        ActionType.PLAY_PAUSE -> MiuixIcons.Play
    }

val ConditionType.icon: ImageVector
    get() = when (this) {
        // 音频类条件使用音符图标。
        ConditionType.APP_PLAYING, ConditionType.ANY_APP_PLAYING,
        ConditionType.AUDIO_PLAYING, ConditionType.AUDIO_PAUSED, ConditionType.AUDIO_STOPPED -> MiuixIcons.Music
        // App state conditions that are not about audio share the grid icon.
        ConditionType.APP_RUNNING, ConditionType.APP_NOT_RUNNING,
        ConditionType.APP_FOREGROUND, ConditionType.APP_NOT_FOREGROUND, ConditionType.APP_PAUSED -> MiuixIcons.GridView
        // The per-app and global no-session conditions share one icon.
        ConditionType.APP_NO_SESSION, ConditionType.NO_MEDIA_SESSION -> MiuixIcons.MicSlash
        ConditionType.SCREEN_ON -> MiuixIcons.Show
        ConditionType.SCREEN_OFF -> MiuixIcons.Hide
        ConditionType.UNLOCKED -> MiuixIcons.Unlock
        ConditionType.LOCKED -> MiuixIcons.Lock
        ConditionType.CHARGING -> MiuixIcons.Refresh
        ConditionType.NOT_CHARGING -> MiuixIcons.Remove
        ConditionType.MULTIPLE_SESSIONS -> MiuixIcons.Playlist
    }

/** 规则列表的条件区摘要。 */
fun Rule.conditionsDesc(context: Context): String =
    if (conditions.isEmpty()) context.getString(R.string.sk_no_condition) else conditions.joinToString(context.getString(R.string.sk_cond_sep)) { it.summary(context) }

/** 规则列表的映射区摘要，按 按键·按法·操作 列出。 */
fun Rule.mappingsDesc(c: Context): String =
    if (mappings.isEmpty()) {
        // An empty mapping list shows one placeholder string instead of an empty join.
        c.getString(R.string.sk_no_mapping)
    } else {
        mappings.joinToString(c.getString(R.string.sk_mapping_sep)) {
            // Each item is built from the key, press and action labels, in that order, as the
            // three format arguments. The item separator is read once, outside the lambda.
            c.getString(R.string.sk_mapping_item, it.key.label(c), it.press.label(c), it.action.label(c))
        }
    }

/**
 * 带触感反馈返回按钮的 Scaffold。
 * 给出 collapsedTitle 时用大标题 TopAppBar（title 为大标题，收起后显示 collapsedTitle），
 * 否则用 SmallTopAppBar；有 onBack 时显示返回按钮，点击先触发触感再回调。
 * contentDescription 给整页一个无障碍描述。
 */
@Composable
fun SmartKeyScaffold(
    title: String,
    collapsedTitle: String? = null,
    contentDescription: String? = null,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues, ScrollBehavior) -> Unit,
) {
    // A single scroll behavior is created and passed both to the top bar and to content, so the
    // caller can hook its scrolling list to the bar's collapse.
    val behavior = MiuixScrollBehavior(rememberTopAppBarState())
    // The haptics handle is remembered once per composition and shared by the back button.
    val haptics = rememberSkHaptics()
    // This one lambda is given to both bar variants. When onBack is null it emits nothing, so no
    // back button appears.
    val navigationIcon: @Composable () -> Unit = {
        if (onBack != null) {
            // The remember is keyed on haptics and onBack, so the wrapper is rebuilt only when
            // either one changes. The haptic click always runs before onBack.
            val hapticBack = remember(haptics, onBack) {
                {
                    haptics.click()
                    onBack()
                }
            }
            IconButton(onClick = hapticBack) {
                Icon(MiuixIcons.Back, stringResource(R.string.sk_back), tint = MiuixTheme.colorScheme.onSurface)
            }
        }
    }
    // The Scaffold's inner padding is passed straight to content together with the same behavior
    // object.
    Scaffold(
        modifier = if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier,
        topBar = {
            if (collapsedTitle != null) {
                // This branch is taken only when collapsedTitle is non-null. A null subtitle is
                // replaced with an empty string because this bar takes a non-null subtitle.
                TopAppBar(
                    title = collapsedTitle,
                    largeTitle = title,
                    subtitle = subtitle ?: "",
                    navigationIcon = navigationIcon,
                    actions = actions,
                    scrollBehavior = behavior,
                )
            } else {
                // Without collapsedTitle, the small bar is used and subtitle is ignored.
                SmallTopAppBar(
                    title = title,
                    navigationIcon = navigationIcon,
                    actions = actions,
                    scrollBehavior = behavior,
                )
            }
        },
        bottomBar = bottomBar,
    ) { padding -> content(padding, behavior) }
}

/** 卡片间距。 */
@Composable
fun CardGap() = Spacer(Modifier.height(12.dp))
