package io.github.evrito.hyperhand

import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * 全 App 圆角形状（平滑圆角 / squircle），懒初始化。
 *
 * 三档抽象：card 卡片 / button 按钮 / pill 满圆胶囊。
 */
object HyperShapes {
    /** 卡片：卡片/弹窗的圆角 */
    val card: Shape by lazy { SquircleShape(HyperDimens.cardRadius) }

    /** 按钮：矩形圆角 */
    val button: Shape by lazy { SquircleShape(16.dp) }

    /** 满圆胶囊 */
    val pill: Shape by lazy { SquircleShape(999.dp) }
}
