/*
 * Adds a fixed color-controls adjustment to a backdrop effect scope.
 */
package io.github.evrito.liquidglass

import top.yukonga.miuix.kmp.blur.BackdropEffectScope
import top.yukonga.miuix.kmp.blur.colorControls

fun BackdropEffectScope.vibrancy() {
    colorControls(0f, 1f, 1.5f)
}
