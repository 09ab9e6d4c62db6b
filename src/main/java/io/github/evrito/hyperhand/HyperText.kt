/*
 * Fixed sp font sizes named by role, which callers read directly rather than deriving them from a
 * theme.
 */
package io.github.evrito.hyperhand

import androidx.compose.ui.unit.sp

/**
 * 字号梯子，给"按角色 + sp"的场景用。
 *
 * 阶梯：
 *  - display(32)：大字标题
 *  - title(24)：卡片大标题
 *  - hero(20)：次级标题
 *  - stat(24)：统计大数字（与 title 同档）
 *  - row(17)：列表行标题
 *  - body(16)：多行段落正文
 *  - sum(14)：行内描述
 *  - section(14)：分区标题
 *  - cap(13)：小号说明文字
 *  - tab(11)：底部 TAB 标签
 */
object HyperText {
    val display = 32.sp
    val title = 24.sp
    val hero = 20.sp
    /**
     * stat equals title at 24sp but is its own value, so either can change alone.
     */
    val stat = 24.sp
    val row = 17.sp
    val body = 16.sp
    val sum = 14.sp
    /**
     * section equals sum at 14sp.
     */
    val section = 14.sp
    val cap = 13.sp
    val tab = 11.sp
}
