package io.github.evrito.hyperhand

/**
 * 概览页展示用的设备与模块信息，各项均为已格式化好的展示字符串。
 */
data class OverviewDevice(
    val model: String,         // 机型
    val os: String,            // 系统版本
    val build: String,         // 构建号
    val screen: String,        // 屏幕信息
    val moduleVersion: String, // 模块版本
    val installTime: String,   // 模块安装时间
)
