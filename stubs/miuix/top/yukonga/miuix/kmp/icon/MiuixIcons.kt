/*
 * Stand-in for the miuix Compose library's icon set holder (top.yukonga.miuix.kmp.icon): the
 * object the icon.extended properties hang on.
 */
package top.yukonga.miuix.kmp.icon

object MiuixIcons
