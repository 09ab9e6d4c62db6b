/*
 * Stand-in for the miuix Compose library's press feedback kinds (top.yukonga.miuix.kmp.utils):
 * how a Card answers a press.
 */
package top.yukonga.miuix.kmp.utils

/** None leaves the card still; Tilt sinks it slightly while pressed. */
enum class PressFeedbackType { None, Tilt }
