/*
 * Holds the overview screen's state in a StateFlow and fills the device details once, when the
 * object is built, from Build, display metrics and the package manager. Callers push the status
 * and both switch flags through update, which never touches the device block. Collectors observe
 * the read-only state.
 */
package io.github.evrito.hyperhand

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OverviewViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * readDevice runs only here, so the device info stays fixed for the ViewModel's lifetime.
     */
    private val _state = MutableStateFlow(OverviewUiState(device = readDevice(app)))
    val state: StateFlow<OverviewUiState> = _state.asStateFlow()

    fun update(status: Int, enabled: Boolean, slideEnabled: Boolean) {
        // Copying inside update keeps the device field and writes all three values in one atomic
        // step.
        _state.update { it.copy(status = status, enabled = enabled, slideEnabled = slideEnabled) }
    }

    private companion object {
        fun readDevice(app: Application): OverviewDevice {
            val dm = app.resources.displayMetrics
            // If getPackageInfo throws, the catch branch builds the same fields but uses a literal
            // module version and a string resource for the update time.
            return try {
                val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                OverviewDevice(
                    model          = safe(Build.MANUFACTURER + " " + Build.MODEL, app),
                    os             = Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）",
                    build          = safe(Build.DISPLAY, app),
                    screen         = "${dm.widthPixels} × ${dm.heightPixels} · ${dm.densityDpi} dpi",
                    moduleVersion  = "${pi.versionName ?: "3.0.0"}(${pi.longVersionCode})",
                    installTime    = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                        .format(Date(pi.lastUpdateTime)),
                )
            } catch (_: Throwable) {
                OverviewDevice(
                    model = safe(Build.MANUFACTURER + " " + Build.MODEL, app),
                    os = Build.VERSION.RELEASE + "（API " + Build.VERSION.SDK_INT + "）",
                    build = safe(Build.DISPLAY, app),
                    screen = "${dm.widthPixels} × ${dm.heightPixels} · ${dm.densityDpi} dpi",
                    moduleVersion = "3.0.0(30000)",
                    installTime = app.getString(R.string.ov_021),
                )
            }
        }

        fun safe(value: String?, app: Application): String {
            val v = value?.trim()
            // Null, empty or whitespace-only values, such as a single space, fall back to the
            // ov_015 string.
            return if (v.isNullOrEmpty()) app.getString(R.string.ov_015) else v
        }
    }
}
