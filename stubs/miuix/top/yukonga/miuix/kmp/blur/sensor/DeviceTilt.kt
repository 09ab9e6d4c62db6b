/*
 * Stand-in for the miuix Compose library's tilt sensor (top.yukonga.miuix.kmp.blur.sensor): the
 * gravity sensor is a device, so this reports the device at rest.
 */
package top.yukonga.miuix.kmp.blur.sensor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/** Gravity's components along the screen's x and y axes. */
class DeviceTilt(val gravityX: Float, val gravityY: Float)

/** The device's tilt: at rest, both components stay [rest]. */
@Composable
fun rememberDeviceTilt(rest: Float): State<DeviceTilt> = remember { mutableStateOf(DeviceTilt(rest, rest)) }
