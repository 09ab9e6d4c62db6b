/*
 * The glass's lens effect: the backdrop bent near the shape's edge, refractionHeight deep and
 * refractionAmount strong, optionally with depth and chromatic aberration. Refraction is
 * rendering; like the miuix stand-in's blur it is not applied, so the glass shows its tint only.
 */
package io.github.evrito.liquidglass

import top.yukonga.miuix.kmp.blur.BackdropEffectScope

fun BackdropEffectScope.lens(
    refractionHeight: Float,
    refractionAmount: Float,
    depthEffect: Boolean = false,
    chromaticAberration: Float = 0f,
) = Unit
