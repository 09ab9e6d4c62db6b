/*
 * Immutable screen state holding status, two switch flags and device details.
 */
package io.github.evrito.hyperhand

data class OverviewUiState(
    val status: Int = 2,
    val enabled: Boolean = false,
    val slideEnabled: Boolean = false,
    val device: OverviewDevice = OverviewDevice("", "", "", "", "", ""),
)
