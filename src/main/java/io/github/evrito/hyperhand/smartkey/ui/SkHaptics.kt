/*
 * Shares one Haptics instance per View across the Smart Key screens through a composition local.
 * The instance is attached to the View while it is in composition and detached when it leaves.
 * rememberSkHaptics uses the provided instance when present and otherwise creates and manages its
 * own in the same way.
 */
package io.github.evrito.hyperhand.smartkey.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalView
import io.github.evrito.hyperhand.Haptics

/**
 * A null default lets rememberSkHaptics detect that no provider is present.
 */
private val LocalSkHaptics: ProvidableCompositionLocal<Haptics?> = staticCompositionLocalOf { null }

/**
 * 为 Smart Key 页面提供 [Haptics]：按当前 View 取实例，在组合期间 attach 到该 View，
 * 离开组合时 detach；子组合通过 [rememberSkHaptics] 取用。
 */
@Composable
fun ProvideSkHaptics(content: @Composable () -> Unit) {
    val view = LocalView.current
    // Keyed on the view, so a different host View gets a fresh lookup and its own attach/detach
    // cycle.
    val haptics = remember(view) { Haptics.get(view.context) }
    DisposableEffect(view) {
        haptics.attach(view)
        onDispose { haptics.detach(view) }
    }
    CompositionLocalProvider(LocalSkHaptics provides haptics, content = content)
}

/**
 * 取 [ProvideSkHaptics] 提供的 [Haptics]；没有提供者时按当前 View 自建，
 * 并自行管理 attach/detach。
 */
@Composable
fun rememberSkHaptics(): Haptics {
    // A provided instance is returned as is, because the provider already owns its attach and
    // detach.
    LocalSkHaptics.current?.let { return it }
    val view = LocalView.current
    val haptics = remember(view) { Haptics.get(view.context) }
    DisposableEffect(view) {
        haptics.attach(view)
        onDispose { haptics.detach(view) }
    }
    return haptics
}
