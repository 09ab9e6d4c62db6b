/*
 * Persists the smart-key master switch on the IO dispatcher, then updates the Compose state on the
 * caller's context according to the result.
 */
package io.github.evrito.hyperhand

import android.content.Context
import androidx.compose.runtime.MutableState
import io.github.evrito.hyperhand.smartkey.data.RuleRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 持久化智能键总开关；成功时同步开关状态，失败时仅更新状态文本。
 */
internal suspend fun applySmartKeyToggle(
    context: Context,
    next: Boolean,
    smartKeyOn: MutableState<Boolean>,
    status: MutableState<String>,
) {
    val ok =
        withContext(Dispatchers.IO) {
            // An exception from the repository counts as failure, the same as a false return.
            runCatching {
                RuleRepository(context).setMasterEnabled(next)
            }.getOrDefault(false)
        }
    if (ok) {
        smartKeyOn.value = next
        status.value = context.getString(if (next) R.string.set_095 else R.string.set_096)
    } else {
        status.value = context.getString(R.string.set_094)
    }
}
