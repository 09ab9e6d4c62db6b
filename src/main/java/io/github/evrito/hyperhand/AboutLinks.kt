/*
 * Constant URL strings; the license and both usage-guide links are built from the repository root
 * by string templates, so changing that root moves all four.
 */
package io.github.evrito.hyperhand

object AboutLinks {
    const val REPO: String = "https://code.example/ExampleDev/HyperHand"
    const val LICENSE: String = "$REPO/blob/main/LICENSE"
    const val AUTHOR: String = "https://code.example/ExampleDev"

    const val USAGE_ZH: String = "$REPO/blob/main/docs/USAGE.md"
    const val USAGE_EN: String = "$REPO/blob/main/docs/USAGE_EN.md"
}
