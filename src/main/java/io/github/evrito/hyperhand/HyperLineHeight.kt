/*
 * Holds fixed sp line heights for body text styles, applied by callers through a style copy; text
 * sizes not listed here keep the Compose default.
 */
package io.github.evrito.hyperhand

import androidx.compose.ui.unit.sp

/**
 * 各正文样式的"手调行高"。
 *
 * 要动的只有这几个值；没列在这里的字号维持 Compose 默认行高，如需调整先在此加同类常量。
 *
 * 用法：
 *  ```
 *  Text(text = "...", style = MiuixTheme.textStyles.body2.copy(lineHeight = HyperLineHeight.row))
 *  ```
 */
object HyperLineHeight {
    /** text16：16sp 正文的行高。 */
    val text16 = 19.sp

    /** 摘要 / 灰色描述：紧、松两档，由调用方按语义选择。 */
    val summary = 18.5.sp
    /**
     * The loose variant adds 2sp to summary: 18.5 becomes 20.5.
     */
    val summaryLoose = 20.5.sp

    /** 列表行标题 / KV 行的行高。 */
    val row = 21.sp

    /** 分区标题的行高。 */
    val section = 18.sp
}
