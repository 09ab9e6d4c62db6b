/*
 * Stand-in for the miuix Compose library's extended icons (top.yukonga.miuix.kmp.icon.extended):
 * each MiuixIcons.X is the material icon of that meaning.
 */
package top.yukonga.miuix.kmp.icon.extended

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector
import top.yukonga.miuix.kmp.icon.MiuixIcons

val MiuixIcons.Home: ImageVector get() = Icons.Filled.Home
val MiuixIcons.Settings: ImageVector get() = Icons.Filled.Settings
val MiuixIcons.Info: ImageVector get() = Icons.Filled.Info
val MiuixIcons.Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
val MiuixIcons.Close: ImageVector get() = Icons.Filled.Close
val MiuixIcons.ChevronForward: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
val MiuixIcons.ChevronBackward: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowLeft
val MiuixIcons.Ok: ImageVector get() = Icons.Filled.Check
val MiuixIcons.Play: ImageVector get() = Icons.Filled.PlayArrow
val MiuixIcons.Pause: ImageVector get() = Icons.Filled.Pause
val MiuixIcons.Music: ImageVector get() = Icons.Filled.MusicNote
val MiuixIcons.GridView: ImageVector get() = Icons.Filled.GridView
val MiuixIcons.MicSlash: ImageVector get() = Icons.Filled.MicOff
val MiuixIcons.Show: ImageVector get() = Icons.Filled.Visibility
val MiuixIcons.Hide: ImageVector get() = Icons.Filled.VisibilityOff
val MiuixIcons.Lock: ImageVector get() = Icons.Filled.Lock
val MiuixIcons.Unlock: ImageVector get() = Icons.Filled.LockOpen
val MiuixIcons.Refresh: ImageVector get() = Icons.Filled.Refresh
val MiuixIcons.Remove: ImageVector get() = Icons.Filled.Remove
val MiuixIcons.Playlist: ImageVector get() = Icons.AutoMirrored.Filled.QueueMusic
val MiuixIcons.VolumeUp: ImageVector get() = Icons.AutoMirrored.Filled.VolumeUp
val MiuixIcons.VolumeOff: ImageVector get() = Icons.AutoMirrored.Filled.VolumeOff
