package io.github.evrito.hyperhand.glass.dialogs

/**
 * Restart scope: a target package and its display label.
 */
data class RestartScope(
    val packageName: String,
    val label: String,
)
